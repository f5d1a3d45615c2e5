// Stand-in for simpleKML's Feature: base of Document, Folder and Placemark.
package com.ekito.simpleKML.model;

public abstract class Feature {
}
