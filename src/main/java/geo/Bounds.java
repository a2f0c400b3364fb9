package geo;

import java.util.Objects;

/**
 * A map area given by its south-west and north-east corners. When it crosses the 180th meridian,
 * southWest.lng is greater than northEast.lng.
 */
public class Bounds {
	public final Coordinate southWest;
	public final Coordinate northEast;

	public Bounds(Coordinate southWest, Coordinate northEast) {
		this.southWest = southWest;
		this.northEast = northEast;
	}

	public Coordinate center() {
		double lng = (southWest.lng + northEast.lng) / 2;
		if (southWest.lng > northEast.lng)
			lng = lng > 0 ? lng - 180 : lng + 180;
		return new Coordinate((southWest.lat + northEast.lat) / 2, lng);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Bounds && ((Bounds) o).southWest.equals(southWest) && ((Bounds) o).northEast.equals(northEast);
	}

	@Override
	public int hashCode() {
		return Objects.hash(southWest, northEast);
	}
}
