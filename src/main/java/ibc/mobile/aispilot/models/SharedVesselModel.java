/*
 * Holds one shared vessel's report: a time stamp, a name, a position, a speed and a course over
 * ground. The constructor sets all of these, overriding the "not available" position defaults,
 * while token stays null until it is assigned directly.
 */
package ibc.mobile.aispilot.models;

import ibc.mobile.aispilot.services.LocationService;

import java.util.Date;

public class SharedVesselModel {

    public String token;
    public Date stamp;
    public String name;
    public Double latitude = LocationService.LATITUDE_NOT_AVAILABLE;
    public Double longitude = LocationService.LONGITUDE_NOT_AVAILABLE;
    public Double speed;
    public Double cog;

    public SharedVesselModel(Date stamp, String name, Double latitude, Double longitude, Double speed, Double cog) {
        this.stamp = stamp;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.cog = cog;
    }
}
