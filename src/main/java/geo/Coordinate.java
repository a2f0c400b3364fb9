/*
 * Immutable point in degrees. Two points are equal only when both fields compare equal with ==,
 * with no tolerance applied.
 */
package geo;

import java.util.Objects;

/**
 * A latitude and longitude in degrees.
 */
public class Coordinate {
	public final double lat;
	public final double lng;

	public Coordinate(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Coordinate && ((Coordinate) o).lat == lat && ((Coordinate) o).lng == lng;
	}

	@Override
	public int hashCode() {
		return Objects.hash(lat, lng);
	}
}
