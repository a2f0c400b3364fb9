package geocoding;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Google Geocoding web service that GeoApi asks (its setting
 * GeoApi.KEY_BASE_URL takes baseUrl()). It listens on this machine only and answers a reverse
 * geocoding request ("?latlng=LAT,LNG...") with the nearest place of its own table, in the
 * service's JSON form; an empty table gives ZERO_RESULTS.
 */
public class GeoStandIn {

	/**
	 * One row of the table: a position, its one-line address and postal code.
	 */
	public static class Place {
		final double lat;
		final double lng;
		final String address;
		final String postalCode;

		public Place(double lat, double lng, String address, String postalCode) {
			this.lat = lat;
			this.lng = lng;
			this.address = address;
			this.postalCode = postalCode;
		}
	}

	private final List<Place> places = new ArrayList<>();
	private final HttpServer server;

	public GeoStandIn(List<Place> places) throws IOException {
		this.places.addAll(places);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/geocode/json", exchange -> {
			byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	public GeoStandIn start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The address GeoApi puts its query after.
	 */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode/json";
	}

	private String answer(String query) throws IOException {
		double lat = 0;
		double lng = 0;
		for (String param : query == null ? new String[0] : query.split("&"))
			if (param.startsWith("latlng=")) {
				String[] position = URLDecoder.decode(param.substring(7), "UTF-8").split(",");
				lat = Double.parseDouble(position[0]);
				lng = Double.parseDouble(position[1]);
			}
		Place nearest = null;
		for (Place place : places)
			if (nearest == null || distance(place, lat, lng) < distance(nearest, lat, lng))
				nearest = place;
		if (nearest == null)
			return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		return String.format(Locale.ROOT, "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"%s\","
						+ "\"address_components\":[{\"long_name\":\"%s\",\"types\":[\"postal_code\"]}],"
						+ "\"geometry\":{\"location\":{\"lat\":%f,\"lng\":%f}}}]}",
				escape(nearest.address), escape(nearest.postalCode), nearest.lat, nearest.lng);
	}

	/**
	 * Squared degrees, enough to order places by nearness.
	 */
	private static double distance(Place place, double lat, double lng) {
		return (place.lat - lat) * (place.lat - lat) + (place.lng - lng) * (place.lng - lng);
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
