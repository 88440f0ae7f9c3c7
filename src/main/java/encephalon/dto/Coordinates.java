package main.java.encephalon.dto;

import java.text.DecimalFormat;

/**
 * Dumb data structure that is used to store, compare and serve Coordinate
 * information around the application.
 */
public class Coordinates {

    public static DecimalFormat coordinatesFormat = new DecimalFormat("##.00");

    private double latitude; // Y
    private double longitude; // X

    public Coordinates(double lon, double lat) {
        latitude = lat;
        longitude = lon;
    }

    /**
     * Obtains the coordinates between the specified coordinates based on a
     * percentage (a fraction, capped at 1.0)
     */
    public static Coordinates GetPositionBetween(Coordinates coordsA, Coordinates coordsB, double percentage) {
        if (percentage > 1.0) {
            percentage = 1.0;
        }
        double longitudeDifference = (coordsB.longitude - coordsA.longitude) * percentage;
        double latitudeDifference = (coordsB.latitude - coordsA.latitude) * percentage;

        return new Coordinates(longitudeDifference + coordsA.longitude, latitudeDifference + coordsA.latitude);
    }

    /**
     * Returns the distance between two provided coordinates
     */
    public static double GetDistance(Coordinates coordsA, Coordinates coordsB) {
        return coordsA.getDistance(coordsB);
    }

    /**
     * Sets the coordinates for this point
     */
    public void setCoordinates(double lon, double lat) {
        this.latitude = lat;
        this.longitude = lon;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public static double[] getBearing(Coordinates coords, Coordinates focalPoint, int zoom) {
        return new double[] { (focalPoint.getLongitude() - coords.getLongitude()) * zoom * 0.75,
                (coords.getLatitude() - focalPoint.getLatitude()) * zoom };
    }

    public double[] getBearing(Coordinates coords, int zoom) {
        return getBearing(coords, this, zoom);
    }

    // Plain Euclidean distance in degrees
    public double getDistance(Coordinates coords) {
        return Math.sqrt(
                Math.pow(latitude - coords.getLatitude(), 2) + Math.pow(longitude - coords.getLongitude(), 2));
    }

    public double[] getCoordinatesArray() {
        return new double[] { longitude, latitude };
    }

    public double[] getRoundedCoordinatesArray(int precision) {
        double pow = Math.pow(10, precision);
        double newLon = Math.round(longitude * pow) / pow;
        double newLat = Math.round(latitude * pow) / pow;
        return new double[] { newLon, newLat };
    }

    @Override
    public String toString() {
        return coordinatesFormat.format(longitude) + ", " + coordinatesFormat.format(latitude);
    }
}
