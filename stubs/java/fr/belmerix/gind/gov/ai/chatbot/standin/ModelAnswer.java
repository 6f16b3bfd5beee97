/*
 * Part of the outside-server stand-in (see OutsideServers): what its language model answers. The
 * reply is one JSON object of the shape the request asks for, either through the format
 * instructions that langchain4j's AI services append to the user message ("You must answer
 * strictly in the following JSON format: ...") or through the loose JSON sketch written in the
 * system message. Values come from the request: keys of the JSON objects it carries, ids it
 * states, its words, and for coordinates the gazetteer place its words name.
 */
package fr.belmerix.gind.gov.ai.chatbot.standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModelAnswer {

    static final String FORMAT_MARK = "You must answer strictly in the following JSON format:";
    private static final int MAX_MIRRORED_ITEMS = 4;
    private static final int DEFAULT_ITEMS = 2;
    private static final Pattern STATED_ID = Pattern.compile("\\((\\w*(?:id|Id|ID))\\)[^:\\n]*:\\s*([^\\s,;]+)");
    private static final Pattern QUOTED = Pattern.compile("'([^'\\n]{1,60})'");
    private static final Pattern TEMPLATE_KEY = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*:");
    private static final ObjectMapper STRICT = new ObjectMapper();
    private static final Pattern WORD = Pattern.compile("\\p{L}[\\p{L}\\p{N}]*(?:['-]\\p{L}[\\p{L}\\p{N}]*)*");
    private static final Set<String> STOP_WORDS = Set.of("the", "and", "for", "you", "your", "this", "that", "these", "those", "with", "are", "can",
            "could", "would", "should", "must", "what", "which", "who", "how", "any", "all", "from", "into", "like", "following", "answer", "json", "null",
            "true", "false", "there", "them", "they", "their", "its", "not", "but", "only", "one", "same", "such", "then", "than", "also", "each", "some",
            "has", "have", "had", "was", "were", "will", "been", "being", "does", "did", "format", "strictly", "object", "output", "valid", "uuid");

    /** A JSON shape: an object, a list, a fixed-length list, a scalar kind, an enum or a reference to a named object shape. */
    static final class Shape {
        final String kind;
        String type;
        String hint = "";
        String literal;
        final Map<String, Shape> fields = new LinkedHashMap<>();
        Shape item;
        List<Shape> elements;
        List<String> values;

        Shape(String kind) {
            this.kind = kind;
        }
    }

    private final Gazetteer gazetteer;
    private final String user;
    private final String system;
    private final Shape format;
    private final Shape template;
    private final Map<String, Shape> types = new HashMap<>();
    private final Set<String> formatFieldNames = new HashSet<>();
    private final List<JSONObject> sources = new ArrayList<>();
    private final Map<String, List<String>> statedIds = new LinkedHashMap<>();
    private final List<String> subjects = new ArrayList<>();
    private final List<String> words = new ArrayList<>();
    private final List<String> inputWords = new ArrayList<>();
    private final Set<String> requestWords = new HashSet<>();
    private final Set<String> userWords = new HashSet<>();
    private final Set<String> avoid = new HashSet<>();
    private final Set<String> used = new HashSet<>();
    private final int seed;
    private String prose;
    private int cursor;
    private boolean subjectUsed;
    private double[] center;
    private List<double[]> ring;

    /** The JSON text answering a conversation made of the given system and user texts. */
    static String answer(String system, String user, Gazetteer gazetteer) {
        // Unlike a sampled language model, the same system and user texts give the same words,
        // numbers and choices on every call. The hash seed and word cursor start afresh each time,
        // so only generated UUIDs and current dates and times differ between calls.
        return new ModelAnswer(system, user, gazetteer).build().toString();
    }

    private ModelAnswer(String system, String user, Gazetteer gazetteer) {
        this.gazetteer = gazetteer;
        this.system = system == null ? "" : system;
        String text = user == null ? "" : user;
        Shape parsedFormat = null;
        int mark = text.indexOf(FORMAT_MARK);
        int open = mark < 0 ? -1 : text.indexOf('{', mark);
        if (open >= 0) {
            FormatParser parser = new FormatParser(text, open);
            parsedFormat = parser.object();
            text = text.substring(0, mark) + text.substring(Math.min(parser.pos, text.length()));
        }
        this.format = parsedFormat;
        this.user = text;
        int brace = this.system.indexOf('{');
        this.template = brace < 0 ? null : new TemplateParser(this.system, brace).value();
        this.seed = (this.system + this.user).hashCode();
        readSources();
        readWords();
    }

    /* ------------------------------------------------------------------ what the request holds */

    private void readSources() {
        StringBuilder text = new StringBuilder();
        int last = 0;
        for (int i = 0; i < user.length(); i++) {
            char c = user.charAt(i);
            int end = c == '{' || c == '[' ? matchingEnd(user, i) : -1;
            if (end < 0) {
                continue;
            }
            String block = user.substring(i, end + 1);
            try {
                STRICT.readTree(block);
                collectObjects(c == '{' ? new JSONObject(block) : new JSONArray(block));
                text.append(user, last, i).append(' ');
                last = end + 1;
                i = end;
            } catch (Exception notJson) {
                // text in brackets
            }
        }
        prose = text.append(user.substring(last)).toString();
        Matcher m = STATED_ID.matcher(user);
        while (m.find()) {
            statedIds.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(m.group(2));
        }
    }

    private void collectObjects(Object value) {
        if (value instanceof JSONObject o) {
            sources.add(o);
            for (String k : o.keySet()) {
                Object v = o.opt(k);
                if (k.toLowerCase(Locale.ROOT).contains("avoid") && v instanceof JSONArray a) {
                    a.forEach(x -> avoid.add(x.toString().toLowerCase(Locale.ROOT)));
                }
                collectObjects(v);
            }
        } else if (value instanceof JSONArray a) {
            a.forEach(this::collectObjects);
        }
    }

    private void readWords() {
        Matcher q = QUOTED.matcher(user);
        while (q.find()) {
            String s = q.group(1).trim();
            if (!s.isEmpty() && !s.matches("[A-Z0-9_]+") && !s.contains("{")) {
                subjects.add(s);
            }
        }
        for (JSONObject o : sources) {
            for (String k : o.keySet()) {
                if (o.opt(k) instanceof String s && !idLike(k, "") && k.toLowerCase(Locale.ROOT).contains("name") && !s.isBlank()) {
                    subjects.add(s);
                }
            }
        }
        StringBuilder inputs = new StringBuilder(String.join(" ", subjects));
        for (JSONObject o : sources) {
            for (String k : o.keySet()) {
                if (o.opt(k) instanceof String s && !idLike(k, "")) {
                    inputs.append(' ').append(s);
                }
            }
        }
        userWords.addAll(Gazetteer.words(inputs + " " + prose));
        Set<String> keys = new HashSet<>();
        formatFieldNames.forEach(k -> keys.add(k.toLowerCase(Locale.ROOT)));
        collectKeys(template, keys);
        String[] texts = {inputs.toString(), prose, system};
        for (int t = 0; t < texts.length; t++) {
            Matcher m = WORD.matcher(texts[t].replaceAll("\\w+_\\w+", " "));
            while (m.find()) {
                String w = m.group();
                String lower = w.toLowerCase(Locale.ROOT);
                requestWords.addAll(Gazetteer.words(w));
                boolean identifier = w.matches(".*\\p{Ll}\\p{Lu}.*");
                if (w.length() >= 3 && !identifier && !STOP_WORDS.contains(lower) && !keys.contains(lower)
                        && words.stream().noneMatch(lower::equalsIgnoreCase)) {
                    words.add(w);
                    if (t == 0 && !w.matches("\\p{Lu}+")) {
                        inputWords.add(w);
                    }
                }
            }
        }
        if (words.isEmpty()) {
            words.add("request");
        }
    }

    private static void collectKeys(Shape shape, Set<String> into) {
        if (shape != null) {
            shape.fields.forEach((k, v) -> {
                into.add(k.toLowerCase(Locale.ROOT));
                collectKeys(v, into);
            });
            collectKeys(shape.item, into);
        }
    }

    /* ------------------------------------------------------------------ the answer */

    private JSONObject build() {
        Shape root = format != null ? format : template;
        if (root == null || !"object".equals(root.kind)) {
            // A model asked for no JSON shape would answer in free prose. Here the reply is still
            // a JSON object: a single "response" key holding a sentence of request words.
            return new JSONObject().put("response", sentence(12));
        }
        Shape rootTemplate = format != null ? template : root;
        JSONObject src = bestSource(root, rootTemplate, List.of(), 1);
        return object(root, rootTemplate, src, List.of(), List.of(), "", 0);
    }

    private JSONObject object(Shape shape, Shape tmpl, JSONObject src, List<JSONObject> ancestors, List<String> typeStack, String path, int index) {
        JSONObject out = new JSONObject();
        List<JSONObject> srcs = new ArrayList<>(ancestors);
        if (src != null) {
            srcs.add(src);
        }
        List<String> typesNow = new ArrayList<>(typeStack);
        if (shape.type != null) {
            typesNow.add(shape.type);
        }
        for (Map.Entry<String, Shape> e : shape.fields.entrySet()) {
            String name = e.getKey();
            String key = key(name, shape, tmpl, src);
            Shape fieldTemplate = tmpl == null ? null : tmpl.fields.getOrDefault(key, tmpl.fields.get(name));
            Object srcValue = src == null ? null : src.has(key) ? src.opt(key) : src.opt(name);
            if (srcValue == JSONObject.NULL) {
                srcValue = null;
            }
            Object v = value(resolve(e.getValue()), fieldTemplate, key, srcValue, out, srcs, typesNow, path + "/" + key, index);
            out.put(key, v == null ? JSONObject.NULL : v);
        }
        return out;
    }

    private Object value(Shape s, Shape tmpl, String key, Object srcValue, JSONObject siblings, List<JSONObject> srcs, List<String> typeStack,
            String path, int index) {
        switch (s.kind) {
            case "object": {
                if (s.type != null && typeStack.contains(s.type)) {
                    return null;
                }
                JSONObject mirror = srcValue instanceof JSONObject o ? o : bestSource(s, tmpl, srcs, 2);
                return object(s, tmpl, mirror, srcs, typeStack, path, index);
            }
            case "array":
                return array(s, tmpl, key, srcValue, siblings, srcs, typeStack, path, index);
            case "tuple": {
                JSONArray res = new JSONArray();
                for (Shape element : s.elements) {
                    res.put(scalar(element, key, null, srcs, path, -1));
                }
                return res;
            }
            case "enum":
                return enumValue(s, tmpl, srcValue, path, index);
            default:
                return scalar(s, key, srcValue, srcs, path, index);
        }
    }

    private JSONArray array(Shape s, Shape tmpl, String key, Object srcValue, JSONObject siblings, List<JSONObject> srcs, List<String> typeStack,
            String path, int index) {
        JSONArray res = new JSONArray();
        Shape item = resolve(s.item == null ? new Shape("string") : s.item);
        Shape itemTemplate = tmpl == null ? null : tmpl.item != null ? tmpl.item : tmpl.elements != null && !tmpl.elements.isEmpty() ? tmpl.elements.get(0) : null;
        if ("object".equals(item.kind)) {
            if (item.type != null && typeStack.contains(item.type)) {
                return res;
            }
            List<JSONObject> mirrors = new ArrayList<>();
            if (srcValue instanceof JSONArray a) {
                a.forEach(x -> {
                    if (x instanceof JSONObject o) {
                        mirrors.add(o);
                    }
                });
            } else {
                mirrors.addAll(sourcesFor(item, itemTemplate, srcs, 2));
            }
            if (!mirrors.isEmpty()) {
                for (int i = 0; i < Math.min(mirrors.size(), MAX_MIRRORED_ITEMS); i++) {
                    res.put(object(item, itemTemplate, mirrors.get(i), srcs, typeStack, path, i));
                }
                return res;
            }
            int n = isPoint(item) ? ring().size() : count(key, siblings, path);
            for (String k : item.fields.keySet()) {
                n = stated(k).isEmpty() ? n : stated(k).size();
            }
            for (int i = 0; i < n; i++) {
                res.put(object(item, itemTemplate, null, srcs, typeStack, path, i));
            }
            return res;
        }
        if (srcValue instanceof JSONArray a) {
            return a;
        }
        List<String> stated = stated(key);
        if (!stated.isEmpty()) {
            for (int i = 0; i < stated.size(); i++) {
                res.put(stated.get(Math.floorMod(index + i, stated.size())));
            }
            return res;
        }
        int n = count(key, siblings, path);
        for (int i = 0; i < n; i++) {
            res.put("enum".equals(item.kind) ? enumValue(item, itemTemplate, null, path, i) : scalar(item, key, null, srcs, path, i));
        }
        return res;
    }

    private Object enumValue(Shape s, Shape tmpl, Object srcValue, String path, int index) {
        List<String> values = s.values;
        if (srcValue != null && values.contains(srcValue.toString())) {
            return srcValue.toString();
        }
        if (tmpl != null && tmpl.literal != null && values.contains(tmpl.literal)) {
            return tmpl.literal;
        }
        for (String segment : path.toLowerCase(Locale.ROOT).split("/")) {
            for (String v : values) {
                String lower = v.toLowerCase(Locale.ROOT);
                String stem = lower.length() > 4 ? lower.substring(0, lower.length() - 1) : lower;
                if (!segment.isEmpty() && segment.startsWith(stem)) {
                    return v;
                }
            }
        }
        String best = null;
        int bestCount = 0;
        for (String v : values) {
            int c = 0;
            for (String w : Gazetteer.words(v.replace('_', ' '))) {
                if (w.length() >= 3 && requestWords.contains(w)) {
                    c++;
                }
            }
            if (c > bestCount) {
                best = v;
                bestCount = c;
            }
        }
        return best != null && index <= 0 ? best : values.get(Math.floorMod(path.hashCode() + index, values.size()));
    }

    private Object scalar(Shape s, String key, Object srcValue, List<JSONObject> srcs, String path, int index) {
        String lower = (key + " " + s.hint).toLowerCase(Locale.ROOT);
        switch (s.kind) {
            case "integer":
                if (srcValue instanceof Number n) {
                    return n.longValue();
                }
                return lower.contains("percent") ? 1 + hash(path, index) % 100 : 1 + hash(path, index) % 5;
            case "number": {
                if (srcValue instanceof Number n && n.doubleValue() != 0) {
                    return n;
                }
                double[] point = index < 0 ? center() : ring().get(Math.floorMod(index, ring().size()));
                if (lower.contains("latitude") || key.toLowerCase(Locale.ROOT).startsWith("lat")) {
                    return round(point[0], 6);
                }
                if (lower.contains("longitude") || lower.contains("lng") || key.toLowerCase(Locale.ROOT).startsWith("lon")) {
                    return round(point[1], 6);
                }
                if (lower.contains("percent")) {
                    return (double) (5 + hash(path, index) % 91);
                }
                if (lower.contains("between 0") || lower.contains("probability") || lower.contains("level") || lower.contains("score")) {
                    return round(0.05 + (hash(path, index) % 91) / 100.0, 2);
                }
                if (lower.contains("meter") || lower.contains("radius")) {
                    return (double) (50 + 50 * (hash(path, index) % 19));
                }
                return (double) (1 + hash(path, index) % 100);
            }
            case "boolean":
                return srcValue instanceof Boolean b ? b : hash(path, index) % 2 == 0;
            case "date":
                return LocalDate.now().toString();
            case "datetime":
                return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
            case "time":
                return LocalTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
            default:
                break;
        }
        if (srcValue != null && !(srcValue instanceof JSONObject) && !(srcValue instanceof JSONArray)) {
            return srcValue.toString();
        }
        if (idLike(key, s.hint)) {
            List<String> stated = stated(key);
            return stated.isEmpty() ? UUID.randomUUID().toString() : stated.get(Math.floorMod(index, stated.size()));
        }
        if (lower.contains("date")) {
            return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
        }
        String k = key.toLowerCase(Locale.ROOT);
        if (k.contains("name") || k.equals("title")) {
            if (k.contains("first") || k.contains("last")) {
                return single();
            }
            if (path.indexOf('/', 1) < 0 && !subjectUsed && !subjects.isEmpty()) {
                subjectUsed = true;
                return subjects.get(0);
            }
            return phrase(2);
        }
        for (int i = srcs.size() - 1; i >= 0; i--) {
            if (srcs.get(i).opt(key) instanceof String inherited) {
                return inherited;
            }
        }
        if (k.contains("description") || k.contains("explanation") || k.contains("text") || k.contains("summary") || k.contains("content")) {
            return sentence(12);
        }
        return phrase(3);
    }

    /* ------------------------------------------------------------------ matching keys and sources */

    /**
     * The key a field is answered under: the field's own name unless the system message's sketch
     * spells it otherwise, at the same place, with a shortening or lengthening of the name that no
     * field of the format carries (lat for latitude, potentialRadius for radius).
     */
    private String key(String name, Shape shape, Shape tmpl, JSONObject src) {
        if ((src != null && src.has(name)) || tmpl == null || tmpl == shape) {
            return name;
        }
        for (String k : tmpl.fields.keySet()) {
            if (!k.equals(name) && !shape.fields.containsKey(k) && !formatFieldNames.contains(k) && similar(name, k)) {
                return k;
            }
        }
        return name;
    }

    private static boolean similar(String a, String b) {
        String x = a.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String y = b.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (x.equals(y)) {
            return false;
        }
        String shorter = x.length() < y.length() ? x : y;
        String longer = x.length() < y.length() ? y : x;
        if (shorter.length() < 3) {
            return false;
        }
        if (longer.endsWith(shorter)) {
            return true;
        }
        if (shorter.charAt(0) != longer.charAt(0)) {
            return false;
        }
        int j = 0;
        for (int i = 0; i < longer.length() && j < shorter.length(); i++) {
            if (longer.charAt(i) == shorter.charAt(j)) {
                j++;
            }
        }
        return j == shorter.length();
    }

    private int score(Shape shape, Shape tmpl, JSONObject candidate) {
        int score = 0;
        for (String name : shape.fields.keySet()) {
            String k = key(name, shape, tmpl, candidate);
            if (candidate.has(k) && !candidate.isNull(k)) {
                score++;
            }
        }
        return score;
    }

    /** The request objects, other than those already mirrored above, that fill at least minScore fields. */
    private List<JSONObject> sourcesFor(Shape shape, Shape tmpl, List<JSONObject> ancestors, int minScore) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject candidate : sources) {
            if (ancestors.stream().noneMatch(a -> a == candidate) && score(shape, tmpl, candidate) >= minScore) {
                res.add(candidate);
            }
        }
        return res;
    }

    private JSONObject bestSource(Shape shape, Shape tmpl, List<JSONObject> ancestors, int minScore) {
        JSONObject best = null;
        int bestScore = 0;
        for (JSONObject candidate : sourcesFor(shape, tmpl, ancestors, minScore)) {
            int s = score(shape, tmpl, candidate);
            if (s > bestScore) {
                best = candidate;
                bestScore = s;
            }
        }
        return best;
    }

    private List<String> stated(String key) {
        for (Map.Entry<String, List<String>> e : statedIds.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key) || similar(key, e.getKey())) {
                return e.getValue();
            }
        }
        return List.of();
    }

    /** A list size stated by a sibling such as numberOfPersonsInGroup for persons, else a few (one when nested). */
    private static int count(String listKey, JSONObject siblings, String path) {
        String list = listKey.toLowerCase(Locale.ROOT);
        for (String k : siblings.keySet()) {
            String lower = k.toLowerCase(Locale.ROOT);
            if ((lower.startsWith("numberof") || lower.startsWith("nb") || lower.contains("count")) && lower.contains(list)
                    && siblings.opt(k) instanceof Number n) {
                return Math.max(0, Math.min(n.intValue(), 50));
            }
        }
        return path.indexOf('/', 1) < 0 ? DEFAULT_ITEMS : 1;
    }

    private static boolean idLike(String key, String hint) {
        String k = key.toLowerCase(Locale.ROOT);
        return k.endsWith("id") || k.equals("id") || k.startsWith("id_") || hint.toLowerCase(Locale.ROOT).contains("identifier");
    }

    private static boolean isPoint(Shape item) {
        boolean lat = false;
        boolean lng = false;
        for (String k : item.fields.keySet()) {
            String lower = k.toLowerCase(Locale.ROOT);
            lat |= lower.startsWith("lat");
            lng |= lower.startsWith("lng") || lower.startsWith("lon");
        }
        return lat && lng;
    }

    private Shape resolve(Shape s) {
        if ("ref".equals(s.kind)) {
            Shape named = types.get(s.type);
            return named != null ? named : new Shape("object");
        }
        return s;
    }

    /* ------------------------------------------------------------------ words and places */

    private String word(List<String> pool, int at) {
        String w = pool.get(Math.floorMod(at, pool.size()));
        w = w.matches("\\p{Lu}+") ? w.toLowerCase(Locale.ROOT) : w;
        return Character.toUpperCase(w.charAt(0)) + w.substring(1);
    }

    /** One word, not given before in this answer nor in a list of names to avoid. */
    private String single() {
        for (int tries = 0; tries < words.size(); tries++) {
            String w = word(words, cursor++);
            if (!avoid.contains(w.toLowerCase(Locale.ROOT)) && used.add(w)) {
                return w;
            }
        }
        return word(words, cursor++) + " " + used.size();
    }

    /** n words, the first one from the request's own values when it has some, not given before. */
    private String phrase(int n) {
        List<String> first = inputWords.isEmpty() ? words : inputWords;
        int start = cursor++;
        for (int stride = 1; stride <= words.size(); stride++) {
            List<String> parts = new ArrayList<>();
            parts.add(word(first, start));
            for (int i = 1; i < n; i++) {
                parts.add(word(words, start + i * stride));
            }
            String p = String.join(" ", new LinkedHashSet<>(parts));
            if (!avoid.contains(p.toLowerCase(Locale.ROOT)) && used.add(p)) {
                return p;
            }
        }
        return word(first, start) + " " + used.size();
    }

    private String sentence(int n) {
        StringBuilder res = new StringBuilder(word(words, cursor++));
        for (int i = 1; i < Math.min(n, words.size()); i++) {
            res.append(' ').append(words.get(Math.floorMod(cursor++, words.size())).toLowerCase(Locale.ROOT));
        }
        return res.append('.').toString();
    }

    /** The place the request's words name in the gazetteer, or a point drawn from the request. */
    private double[] center() {
        if (center == null) {
            List<Gazetteer.Place> places = gazetteer.search(String.join(" ", userWords));
            if (!places.isEmpty()) {
                center = places.get(0).location;
                ring = places.get(0).ring();
                ring.remove(ring.size() - 1);
            } else {
                // A model could give the real coordinates of a place it knows, but here only
                // gazetteer places get real ones. Any other request gets a point drawn from its
                // hash, with latitude from -50 up to 49.99 and longitude from -170 up to 169.99. A
                // six-point ring about 0.01 by 0.015 degrees is drawn around it.
                center = new double[] {round(-50 + Math.floorMod(seed, 10000) / 100.0, 4), round(-170 + Math.floorMod(seed / 7, 34000) / 100.0, 4)};
                ring = new ArrayList<>();
                for (int i = 0; i < 6; i++) {
                    double a = Math.PI * i / 3;
                    ring.add(new double[] {center[0] + 0.01 * Math.sin(a), center[1] + 0.015 * Math.cos(a)});
                }
            }
        }
        return center;
    }

    private List<double[]> ring() {
        center();
        return ring;
    }

    private int hash(String path, int index) {
        return Math.floorMod((path + "#" + index + "#" + seed).hashCode(), 1_000_003);
    }

    private static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }

    /** The index of the bracket closing the one at start, skipping string literals; -1 if none. */
    private static int matchingEnd(String s, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /* ------------------------------------------------------------------ parsers */

    /**
     * Reads langchain4j's format instructions: {"field": (description; type: T), ...} where T is
     * string, integer, boolean, float, double, a date kind, "enum, must be one of [...]",
     * "array of T", "a.Class: {...}" or a bare class name already spelled out above.
     */
    private final class FormatParser {
        private final String s;
        private int pos;

        FormatParser(String s, int pos) {
            this.s = s;
            this.pos = pos;
        }

        Shape object() {
            Shape shape = new Shape("object");
            pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '}') {
                    pos++;
                    break;
                }
                if (c != '"') {
                    pos++;
                    continue;
                }
                int endName = s.indexOf('"', pos + 1);
                int open = s.indexOf('(', endName);
                int close = closingParen(open);
                if (endName < 0 || open < 0 || close < 0) {
                    pos = s.length();
                    break;
                }
                String name = s.substring(pos + 1, endName);
                shape.fields.put(name, field(s.substring(open + 1, close)));
                formatFieldNames.add(name);
                pos = close + 1;
            }
            return shape;
        }

        private int closingParen(int open) {
            int depth = 0;
            for (int i = open; i >= 0 && i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    return i;
                }
            }
            return -1;
        }

        private Shape field(String content) {
            int depth = 0;
            int at = -1;
            for (int i = 0; i < content.length() && at < 0; i++) {
                char c = content.charAt(i);
                if (c == '(' || c == '{') {
                    depth++;
                } else if (c == ')' || c == '}') {
                    depth--;
                } else if (depth == 0 && content.startsWith("type: ", i) && (i == 0 || content.startsWith("; ", i - 2))) {
                    at = i;
                }
            }
            Shape shape = at < 0 ? new Shape("string") : type(content.substring(at + "type: ".length()).trim());
            shape.hint = at < 2 ? (at < 0 ? content : "") : content.substring(0, at - 2);
            return shape;
        }

        private Shape type(String t) {
            if (t.startsWith("array of ")) {
                Shape array = new Shape("array");
                array.item = type(t.substring("array of ".length()).trim());
                return array;
            }
            if (t.startsWith("enum, must be one of [")) {
                Shape e = new Shape("enum");
                e.values = constants(t.substring(t.indexOf('[') + 1, t.lastIndexOf(']')).split(", "));
                return e;
            }
            int brace = t.indexOf(": {");
            if (brace > 0 && !t.substring(0, brace).contains(" ")) {
                Shape named = new FormatParser(t, brace + 2).object();
                named.type = t.substring(0, brace);
                types.put(named.type, named);
                return named;
            }
            switch (t) {
                case "string", "char", "java.lang.Character", "java.lang.String":
                    return new Shape("string");
                case "integer", "long", "short", "byte", "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.math.BigInteger":
                    return new Shape("integer");
                case "float", "double", "java.math.BigDecimal":
                    return new Shape("number");
                case "boolean":
                    return new Shape("boolean");
                case "date string (2023-12-31)":
                    return new Shape("date");
                case "time string (23:59:59)":
                    return new Shape("time");
                case "date-time string (2023-12-31T23:59:59)":
                    return new Shape("datetime");
                default:
                    if (t.startsWith("java.")) {
                        return new Shape("object");
                    }
                    Shape ref = new Shape("ref");
                    ref.type = t;
                    return ref;
            }
        }
    }

    /**
     * The instructions list an enum's toString texts; Jackson reads constant names. Texts that
     * are not identifiers ("Favorable Circumstance") show the enum displays texts, so every value
     * is then turned into the constant form (FAVORABLE_CIRCUMSTANCE, DANGER).
     */
    private static List<String> constants(String[] texts) {
        boolean display = false;
        for (String t : texts) {
            display |= !t.matches("[A-Za-z_$][A-Za-z0-9_$]*");
        }
        List<String> res = new ArrayList<>();
        for (String t : texts) {
            res.add(display ? t.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_") : t.trim());
        }
        return res;
    }

    /**
     * Reads the loose JSON sketch of a system message: bare keys, "..." placeholders, hints such
     * as "(string)", "(number)" or "(float between 0.00 and 1.00)", literal values such as RISK,
     * and lists of one item sketch or of positional values ([latitude (number), longitude (number)]).
     */
    private static final class TemplateParser {
        private final String s;
        private int pos;

        TemplateParser(String s, int pos) {
            this.s = s;
            this.pos = pos;
        }

        Shape value() {
            skip();
            if (pos >= s.length()) {
                return new Shape("string");
            }
            char c = s.charAt(pos);
            if (c == '{') {
                return object();
            }
            if (c == '[') {
                return array();
            }
            return scalar();
        }

        private void skip() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) {
                pos++;
            }
        }

        private Shape object() {
            Shape o = new Shape("object");
            pos++;
            while (true) {
                skip();
                if (pos >= s.length()) {
                    break;
                }
                if (s.charAt(pos) == '}') {
                    pos++;
                    break;
                }
                if (s.startsWith("...", pos)) {
                    pos += 3;
                    continue;
                }
                Matcher m = TEMPLATE_KEY.matcher(s).region(pos, s.length());
                if (m.lookingAt()) {
                    pos = m.end();
                    o.fields.put(m.group(1), value());
                } else {
                    pos++;
                }
            }
            return o;
        }

        private Shape array() {
            List<Shape> elements = new ArrayList<>();
            pos++;
            while (true) {
                skip();
                if (pos >= s.length()) {
                    break;
                }
                if (s.charAt(pos) == ']') {
                    pos++;
                    break;
                }
                if (s.startsWith("...", pos)) {
                    pos += 3;
                    continue;
                }
                elements.add(value());
            }
            if (elements.size() > 1 && elements.stream().noneMatch(e -> "object".equals(e.kind))) {
                Shape tuple = new Shape("tuple");
                tuple.elements = elements;
                return tuple;
            }
            Shape array = new Shape("array");
            array.item = elements.isEmpty() ? new Shape("string") : elements.get(0);
            return array;
        }

        private Shape scalar() {
            int depth = 0;
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (depth <= 0 && (c == '\n' || c == ',' || c == ']' || c == '}')) {
                    break;
                }
                pos++;
            }
            String text = s.substring(start, pos).trim();
            String lower = text.toLowerCase(Locale.ROOT);
            Shape shape;
            if (lower.contains("(number") || lower.contains("float") || lower.contains("double")) {
                shape = new Shape("number");
            } else if (lower.contains("integer") || lower.contains("(int")) {
                shape = new Shape("integer");
            } else if (lower.contains("(bool")) {
                shape = new Shape("boolean");
            } else {
                shape = new Shape("string");
            }
            shape.hint = text;
            if (!text.startsWith("...") && text.matches("[A-Za-z0-9_]+")) {
                shape.literal = text;
            }
            return shape;
        }
    }
}
