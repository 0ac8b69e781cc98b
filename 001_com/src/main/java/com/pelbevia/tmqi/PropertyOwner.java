package com.pelbevia.tmqi;

/**
 * A part of the client (such as a stream handler) that declares the connection properties
 * it accepts, with their types, label codes and default values.
 */
public interface PropertyOwner {

    String[] getPropertyNames();

    String getPropertyType(String propname);

    String getPropertyLabel(String propname);

    String getPropertyDefault(String propname);
}
