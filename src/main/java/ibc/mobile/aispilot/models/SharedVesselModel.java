package ibc.mobile.aispilot.models;

import java.util.Date;

/**
 * The constructor does not set token, so it stays null until assigned.
 */
public class SharedVesselModel {

    public String token;
    public Date stamp;
    public String name;
    public Double latitude = 91.0;
    public Double longitude = 181.0;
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
