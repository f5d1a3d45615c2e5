// Stand-in for simpleKML's Geometry: base of Point and LineString.
package com.ekito.simpleKML.model;

public abstract class Geometry {
}
