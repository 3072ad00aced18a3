// Stand-in, not part of the app: the plain replacement of Google's Maps web services (directions
// and geocode JSON) served by the guard-service replacement in stubs/server (see GuardService).
// Every answer is computed from the request; JDK only.
package guardservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers "maps/api/directions/json" with one straight route from origin to destination (its
 * encoded polyline, great-circle distance and a driving time at {@link #SPEED_KMH}), and
 * "maps/api/geocode/json" with an address made from the coordinates. Both read "lat,lng" strings.
 */
final class Maps {

    static final double SPEED_KMH = 40;
    private static final double EARTH_RADIUS_M = 6_371_000;

    private Maps() {
    }

    static Map<String, Object> directions(String origin, String destination) {
        double[] from = latLng(origin);
        double[] to = latLng(destination);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (from == null || to == null) {
            reply.put("status", "INVALID_REQUEST");
            reply.put("routes", List.of());
            return reply;
        }
        long meters = Math.round(distanceMeters(from[0], from[1], to[0], to[1]));
        long seconds = Math.round(meters / (SPEED_KMH / 3.6));
        String polyline = encode(List.of(from, to));

        Map<String, Object> step = new LinkedHashMap<>();
        step.put("distance", data(distanceText(meters), meters));
        step.put("duration", data(durationText(seconds), seconds));
        step.put("start_location", point(from));
        step.put("end_location", point(to));
        step.put("polyline", Map.of("points", polyline));
        step.put("html_instructions", "Head straight to the destination");
        step.put("travel_mode", "DRIVING");

        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("distance", data(distanceText(meters), meters));
        leg.put("duration", data(durationText(seconds), seconds));
        leg.put("start_address", formattedAddress(from[0], from[1]));
        leg.put("end_address", formattedAddress(to[0], to[1]));
        leg.put("start_location", point(from));
        leg.put("end_location", point(to));
        leg.put("steps", List.of(step));

        Map<String, Object> route = new LinkedHashMap<>();
        route.put("summary", "Straight line");
        route.put("legs", List.of(leg));
        route.put("overview_polyline", Map.of("points", polyline));

        reply.put("status", "OK");
        reply.put("routes", List.of(route));
        return reply;
    }

    /**
     * Six components, ordered as AddressDataSource and Address read them from the end: a street
     * line of the coordinates, its 0.01 degree cell, its 1 degree grid square, its 10 degree zone,
     * the hemispheres, and a four-digit code of the cell.
     */
    static Map<String, Object> geocode(String latLng) {
        double[] at = latLng(latLng);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (at == null) {
            reply.put("status", "INVALID_REQUEST");
            reply.put("results", List.of());
            return reply;
        }
        List<Object> components = new ArrayList<>();
        String[] names = addressParts(at[0], at[1]);
        String[] types = {"route", "sublocality", "locality", "administrative_area_level_1", "country", "postal_code"};
        for (int i = 0; i < names.length; i++) {
            components.add(Map.of("long_name", names[i], "short_name", names[i], "types", List.of(types[i])));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("address_components", components);
        result.put("formatted_address", String.join(", ", names));
        result.put("geometry", Map.of("location", point(at)));
        reply.put("status", "OK");
        reply.put("results", List.of(result));
        return reply;
    }

    static String formattedAddress(double lat, double lng) {
        return String.join(", ", addressParts(lat, lng));
    }

    private static String[] addressParts(double lat, double lng) {
        String ns = lat < 0 ? "S" : "N";
        String ew = lng < 0 ? "W" : "E";
        double aLat = Math.abs(lat);
        double aLng = Math.abs(lng);
        int cellLat = (int) Math.floor(aLat * 100);
        int cellLng = (int) Math.floor(aLng * 100);
        return new String[]{
                String.format(Locale.US, "%.5f %s %.5f %s", aLat, ns, aLng, ew),
                String.format(Locale.US, "Cell %.2f%s %.2f%s", cellLat / 100.0, ns, cellLng / 100.0, ew),
                String.format(Locale.US, "Grid %d%s %d%s", (int) aLat, ns, (int) aLng, ew),
                String.format(Locale.US, "Zone %d%s %d%s", (int) aLat / 10 * 10, ns, (int) aLng / 10 * 10, ew),
                (lat < 0 ? "Southern" : "Northern") + " " + (lng < 0 ? "Western" : "Eastern") + " Hemisphere",
                String.format(Locale.US, "%02d%02d", cellLat % 100, cellLng % 100)
        };
    }

    /**
     * "lat,lng" as two doubles, or null when it does not parse or lies out of range.
     */
    static double[] latLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Haversine distance on a spherical earth.
     */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String distanceText(double meters) {
        return meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000);
    }

    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " min" : " mins");
        }
        long hours = minutes / 60;
        return hours + (hours == 1 ? " hour " : " hours ") + minutes % 60 + " mins";
    }

    /**
     * Google's encoded polyline format: each coordinate rounded to 1e-5 degrees, taken as the
     * difference from the previous point, shifted left with its sign folded into bit 0, then
     * written in 5-bit chunks (low first, 0x20 marking "more follows"), each plus 63 as a char.
     */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private static Map<String, Object> data(String text, long value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("text", text);
        data.put("value", value);
        return data;
    }

    private static Map<String, Object> point(double[] p) {
        Map<String, Object> point = new LinkedHashMap<>();
        point.put("lat", p[0]);
        point.put("lng", p[1]);
        return point;
    }
}
