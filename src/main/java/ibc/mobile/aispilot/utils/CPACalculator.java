package ibc.mobile.aispilot.utils;

/*
	Clase con la que se calcula el CPA
*/
public abstract class CPACalculator {

    // Course and speed over the ground of
    // your ship and target ship
    private static Double speed;
    /**
     * Shared static state: calc sets these and the helpers read them, so concurrent calls
     * overwrite each other.
     */
    private static Double targetSpeed;
    private static Double course;
    private static Double targetCourse;
    // Bearing and distance to target ship
    private static Double targetDistance;
    private static Double targetBearing;
    // Time To CPA
    public static Double cpaTime;
    // Distance To CPA
    public static Double cpaDistance;

    public static void calc(Double ownSpeed, Double ownCourse, Double otherSpeed, Double otherCourse, Double otherBearing, Double otherDistance) {

        speed = ownSpeed;
        course = ownCourse;
        targetSpeed = otherSpeed;
        targetCourse = otherCourse;
        targetDistance = otherDistance;
        targetBearing = otherBearing;

        // The inputs must be stored before these two run, since every helper reads the fields.
        cpaTime = timeToCpa();
        cpaDistance = distanceToCpa();
    }

    public static Double angleBetween() {

        double result = (course - targetCourse);

        // Brings a negative difference into range: course 10 and target 350 give -340, then 20.
        if (!(result >= 0)) {
            result += 360;
        }
        return result;
    }

    public static Double relativeMotionAngle() {
        Double result = Math.atan((speed * Math.sin(Math.toRadians(angleBetween()))) / (targetSpeed - (speed * Math.cos(Math.toRadians(angleBetween())))));
        return Math.toDegrees(result);
    }

    public static Double relativeCourse() {
        return 180 - relativeMotionAngle() - angleBetween();
    }

    public static Double relativeSpeed() {
        // Equals speed * sin(angleBetween) / sin(A), with the sign of the denominator of A, but is
        // also defined where A is 0 (same or reciprocal courses): it then gives targetSpeed - speed
        // or targetSpeed + speed.
        double along = targetSpeed - (speed * Math.cos(Math.toRadians(angleBetween())));
        return Math.copySign(Math.hypot(along, speed * Math.sin(Math.toRadians(angleBetween()))), along);
    }

    public static Double absoluteCourse() {
        return course + relativeCourse() + 180;
    }

    public static Double angleBetweenVC() {

        return 360 - absoluteCourse() - (180 - targetBearing);
    }

    public static Double distanceToCpa() {
        return targetDistance * Math.sin(Math.toRadians(angleBetweenVC()));
    }

    public static Double targetBearingAtCpa() {
        return 90 - angleBetweenVC() + targetBearing;
    }

    public static Double relativeDistanceToCpa() {
        return targetDistance * Math.cos(Math.toRadians(angleBetweenVC()));
    }

    public static Double timeToCpa() {
        // Time is the distance unit per speed unit; nautical miles and knots give hours.
        return relativeDistanceToCpa() / relativeSpeed();
    }
}
