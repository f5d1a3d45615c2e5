/*
 * Holds one decoded position report as public, boxed fields, so any field can be null. The single
 * constructor copies each argument into the field of the same name, with no checks and no
 * defaults. Besides the message fields, it carries a distance and a bearing, distanceTo and
 * bearingTo, alongside them.
 */
package ibc.mobile.aispilot.models;

public class AisPositionModel {
    public String sentence_type;
    public Integer message_type;
    public Integer repeat_count;
    public Integer nav_status;
    public Double rate_of_turn;
    public Double speed;
    public Double accuracy;
    public Double latitude;
    public Double longitude;
    public Double course;
    public Integer heading;
    public Integer time_stamp;
    public Integer maneuver;
    public String spare;
    public Integer raim;
    public Integer radio;
    /**
     * Unlike the fields above, these two are not message fields; they are stored alongside the
     * report exactly as the caller passes them.
     */
    public Double distanceTo;
    public Double bearingTo;

    /**
     * The arguments are assigned one to one, in declaration order. A null passes straight through,
     * and nothing checks that latitude or longitude lie in range.
     */
    public AisPositionModel(String sentence_type,
                         Integer message_type,
                         Integer repeat_count,
                         Integer nav_status,
                         Double rate_of_turn,
                         Double speed,
                         Double accuracy,
                         Double latitude,
                         Double longitude,
                         Double course,
                         Integer heading,
                         Integer time_stamp,
                         Integer maneuver,
                         String spare,
                         Integer raim,
                         Integer radio,
                         Double distanceTo,
                         Double bearingTo) {

        this.sentence_type = sentence_type;
        this.message_type = message_type;
        this.repeat_count = repeat_count;
        this.nav_status = nav_status;
        this.rate_of_turn = rate_of_turn;
        this.speed = speed;
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        this.heading = heading;
        this.time_stamp = time_stamp;
        this.maneuver = maneuver;
        this.spare = spare;
        this.raim = raim;
        this.radio = radio;
        this.distanceTo = distanceTo;
        this.bearingTo = bearingTo;
    }
}
