/*
 * Pairs a display color with an icon name; AisVesselModel looks one up for each ship type.
 */
package ibc.mobile.aispilot.models;

public class VesselStyle {
    public String color;
    public String icon;

    public VesselStyle(String color, String icon) {
        this.color = color;
        this.icon = icon;
    }
}
