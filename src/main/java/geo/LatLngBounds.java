package geo;

/**
 * The area between a south-west and a north-east corner.
 */
public final class LatLngBounds {
    public final LatLng southWest;
    public final LatLng northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    /**
     * The middle of the area. When the area crosses the 180th meridian (west longitude above the
     * east one), the longitude is taken across it.
     */
    public LatLng getCenter() {
        double latitude = (southWest.latitude + northEast.latitude) / 2.0;
        double west = southWest.longitude;
        double east = northEast.longitude;
        if (west > east) {
            east += 360.0;
        }
        double longitude = (west + east) / 2.0;
        if (longitude > 180.0) {
            longitude -= 360.0;
        }
        return new LatLng(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds other = (LatLngBounds) o;
        return southWest.equals(other.southWest) && northEast.equals(other.northEast);
    }

    @Override
    public int hashCode() {
        return 31 * southWest.hashCode() + northEast.hashCode();
    }
}
