/*
 * Decides whether a device is inside a polygon of latitude/longitude vertices, joined last to
 * first, and turns successive fixes into IN, OUT, ENTER or EXIT. The polygon test counts how many
 * edges a ray toward increasing longitude crosses. The inside flag is the only state kept between
 * updates: initLocation seeds it, checkDeviceLocationUpdate changes it on ENTER and EXIT, and
 * testInFence reads it.
 */
package net.quaritor.mobicontrol.geofence;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class Fence {
	private final List<Geolocation> vertices;
	private final List<GeofenceRule> boundRules;

	public static final int IN = 0; // Device was inside fence since last update
	public static final int OUT = 1; // Device was outside fence last update
	public static final int ENTER = 2; // Device has just entered the fence
	public static final int EXIT = 3; // Device has just left the fence

	/**
	 * Rough meters-to-degrees factor that turns fix accuracy into a radius in degrees; 50 m
	 * accuracy gives 0.0005.
	 */
	private static final double DEGREE_PER_METER = 0.00001;
	private static final double COMPARISON_THRESHOLD = 0.000001;
	private boolean isLastDeviceLocationInFence;
	private final int id;

	public Fence(final int id) {
		super();
		this.id = id;
		this.vertices = new ArrayList<>();
		this.boundRules = new ArrayList<>();
		isLastDeviceLocationInFence = false;
	}
	
	public void initLocation(Geolocation geolocation){
		// A null location leaves the device outside, so the first inside fix reports ENTER.
		isLastDeviceLocationInFence = (geolocation != null) && isGeolocationInFence(geolocation);
	}
	

	public int getId() {
		return id;
	}

	public void add(final Geolocation vertex) {
		vertices.add(vertex);
	}

	public void add(final double latitude, final double longitude) {
		final Geolocation vertex = new Geolocation(latitude, longitude);
		vertices.add(vertex);
	}

	public int size() {
		return vertices.size();
	}

	public Geolocation get(final int i) {
		return vertices.get(i);
	}

	public boolean testInFence(final Location deviceLocation) {
		final Geolocation location = Geolocation.fromNative(deviceLocation);
		final boolean lastKnowLocation = isGeolocationInFence(location);
		// When the device is already inside, a fix outside the polygon still counts as inside if
		// its accuracy circle crosses an edge line, so a blurry fix near the border does not cause
		// EXIT. When the device is outside, only the polygon test decides.
		return lastKnowLocation || (isLastDeviceLocationInFence && hasEdgeCollision(deviceLocation));
	}

	public int checkDeviceLocationUpdate(final Location deviceLocation) {
		int result;
		final boolean isInFence = testInFence(deviceLocation);

		if (isLastDeviceLocationInFence) {
			if (isInFence) {
				result = IN;
			} else {
				isLastDeviceLocationInFence = false;
				result = EXIT;
			}
		} else {
			if (isInFence) {
				isLastDeviceLocationInFence = true;
				result = ENTER;
			} else {
				result = OUT;
			}
		}
		return result;
	}

	public boolean hasEdgeCollision(final Location point) {

		// Accuracy in meters becomes a radius in degrees: 20 m gives r = 0.0002 and rr =
		// 0.00000004.
		final double r = DEGREE_PER_METER * point.getAccuracy();

		final double rr = r * r;

		for (int i = 0; i < vertices.size(); i++) {

			final Geolocation currentVertex = vertices.get(i);
			Geolocation nextVertex;
			if (i == (vertices.size() - 1)) {
				nextVertex = vertices.get(0);
			} else {
				nextVertex = vertices.get(i + 1);
			}

			final double x1 = currentVertex.getLongitude() - point.getLongitude();
			
			final double y1 = currentVertex.getLatitude() - point.getLatitude();
			final double x2 = nextVertex.getLongitude() - point.getLongitude();
			final double y2 = nextVertex.getLatitude() - point.getLatitude();

			final double dx = x2 - x1;
			final double dy = y2 - y1;
			// Zero-length edges, such as a repeated vertex or a one-vertex fence, are skipped.
			// With no vertices the loop never runs and the result is false.
			if ((dx != 0) || (dy != 0)) {
				final double dr = ((dx) * (dx)) + ((dy) * (dy));
				final double c = (x1 * y2) - (x2 * y1);
				// Discriminant of the circle-line intersection, positive when the line through the
				// edge passes closer than r to the fix. With r = 0.0002, an edge from (-0.001,
				// 0.0001) to (0.001, 0.0001) gives rr*dr = 1.6e-13 > c*c = 4e-14, so the result is
				// true.
				final double D23 = (rr * dr) - (c * c);

				if (D23 > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isGeolocationInFence(final Geolocation point) {
		boolean isInFence;
		int nCount = 0;
		for (int i = 0; i < vertices.size(); i++) {
			final Geolocation currentVertex = vertices.get(i);
			Geolocation nextVertex;
			if (i == (vertices.size() - 1)) {
				nextVertex = vertices.get(0);
			} else {
				nextVertex = vertices.get(i + 1);
			}
			if (((currentVertex.getLatitude() <= point.getLatitude()) && (point.getLatitude() <= nextVertex.getLatitude()))
					|| ((currentVertex.getLatitude() >= point.getLatitude()) && (point.getLatitude() >= nextVertex.getLatitude()))) {

				// The segment is a horizontal line
				if (isSameDoubleWithThresholdComparison(currentVertex.getLatitude(), nextVertex.getLatitude())) {
					// A point lying on a horizontal edge is treated as outside the fence
					if (isSameDoubleWithThresholdComparison(point.getLatitude(), currentVertex.getLatitude())) {
						if (((currentVertex.getLongitude() <= point.getLongitude()) && (point.getLongitude() <= nextVertex.getLongitude()))
								|| ((currentVertex.getLongitude() >= point.getLongitude()) && (point.getLongitude() >= nextVertex.getLongitude()))) {

							return false;
						}
					}
				} else {
					// Longitude at which the edge crosses the point's latitude; crossings left of the point
					// and crossings through a vertex whose other end lies above the point are not counted
					final double x = ((point.getLatitude() - currentVertex.getLatitude())
							* (nextVertex.getLongitude() - currentVertex.getLongitude()) / (nextVertex.getLatitude() - currentVertex
									.getLatitude())) + currentVertex.getLongitude();
					if (x < point.getLongitude()) {
					} else if (isSameDoubleWithThresholdComparison(currentVertex.getLongitude(), x)
							&& isSameDoubleWithThresholdComparison(currentVertex.getLatitude(), point.getLatitude())
							&& (nextVertex.getLatitude() >= point.getLatitude())) {
					} else if (isSameDoubleWithThresholdComparison(nextVertex.getLongitude(), x) && isSameDoubleWithThresholdComparison(nextVertex.getLatitude(), point.getLatitude())
							&& (currentVertex.getLatitude() >= point.getLatitude())) {
					} else {
						// Example: for the square (0,0),(0,1),(1,1),(1,0) as (lat,lon) and point
						// (0.5,0.5), edge (0,1)-(1,1) crosses at x = 1 and counts, while edge
						// (1,0)-(0,0) crosses at x = 0 and is skipped, so the count is 1.
						++nCount;
					}
				}
			}
		}
		// An odd number of crossings means inside; no vertices gives zero crossings and so
		// outside.
		isInFence = nCount % 2 != 0;
		return isInFence;
	}

	private static boolean isSameDoubleWithThresholdComparison(final double d1, final double d2) {
		return Math.abs(d1 - d2) <= COMPARISON_THRESHOLD;
	}

	public void addRule(final GeofenceRule rule) {
		boundRules.add(rule);

	}

	public List<GeofenceRule> getRules() {
		return boundRules;
	}

}
