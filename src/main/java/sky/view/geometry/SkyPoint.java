package sky.view.geometry;

/**
 * A point on the sky hemisphere, in horizontal coordinates.
 */
public final class SkyPoint {

    /** The azimuth (0 north, 90 east) and elevation in degrees. */
    private double azimuth, elevation;
    
    /**
     * Creates a new sky point.
     * 
     * @param azimuth The azimuth in degrees.
     * @param elevation The elevation in degrees.
     */
    public SkyPoint(double azimuth, double elevation) {
        this.azimuth = azimuth;
        this.elevation = elevation;
    }
    
    public double getAzimuth() {
        return azimuth;
    }
    
    public void setAzimuth(double azimuth) {
        this.azimuth = azimuth;
    }
    
    public double getElevation() {
        return elevation;
    }
    
    public void setElevation(double elevation) {
        this.elevation = elevation;
    }
    
    /**
     * Gets the zenith distance.
     * 
     * @return The angle from the zenith in degrees.
     */
    public double getZenith() {
        return 90 - elevation;
    }
    
    /**
     * Projects the point onto a sky disk drawn as an ellipse, with the zenith at the center, the
     * horizon on the rim and north at the top.
     * 
     * @param centerX The disk center x.
     * @param centerY The disk center y.
     * @param radiusX The horizontal radius.
     * @param radiusY The vertical radius.
     * @param rotation The degrees added to the azimuth.
     * @param fromBelow Whether the sky is seen from below, with east and west swapped.
     * @return The projected screen point.
     */
    public ScreenPoint project(int centerX, int centerY, int radiusX, int radiusY, int rotation, boolean fromBelow) {
        ScreenPoint point = new ScreenPoint();
        // distance is 0 at the zenith and 1 on the horizon, so points below the horizon land
        // outside the rim.
        double angle = Math.toRadians(azimuth + rotation), distance = getZenith() / 90;
        
        // sin puts east (azimuth 90) to the right, or to the left when seen from below. Example:
        // azimuth 90, elevation 0 and radiusX 100 give centerX + 100.
        point.x = centerX + (int)Math.floor((fromBelow ? -radiusX : radiusX) * distance * Math.sin(angle) + 0.5);
        // Screen y grows downward, so subtracting puts north at the top.
        point.y = centerY - (int)Math.floor(radiusY * distance * Math.cos(angle) + 0.5);
        return point;
    }
}
