// Stand-in for simpleKML's TimePrimitive: base of TimeStamp.
package com.ekito.simpleKML.model;

public abstract class TimePrimitive {
}
