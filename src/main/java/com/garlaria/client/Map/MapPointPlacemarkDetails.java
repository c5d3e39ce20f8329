/*
 * Holds one map placemark as an index, a title and a "latitude,longitude" coordinate text, and
 * parses that text into the two Double fields. It can be built from the parts or from one
 * "index;title;coordinates" line, which toString writes back in the same form.
 */
package com.garlaria.client.Map;

//
// NOTE: item is separated by ;
//
public class MapPointPlacemarkDetails {
    public int index;
    public String title;
    public String coordinates;

    // These are extracted from the coordinates
    public Double latitude;
    public Double longitude;

    public MapPointPlacemarkDetails(int index, String title, String coordinates) {
        this.index = index;
        this.title = title;
        this.coordinates = coordinates;
        extractCoordinatesFromString(coordinates);
    }

    public MapPointPlacemarkDetails(String item) {
        // The -1 limit keeps trailing empty fields, so "4;Gate;" yields empty coordinates and
        // leaves latitude and longitude null instead of failing on a missing element.
        String[] splitItems = item.split(";", -1);
        this.index = Integer.parseInt(splitItems[0]);
        this.title = splitItems[1];
        this.coordinates = splitItems[2];
        extractCoordinatesFromString(coordinates);
    }

    @Override
    public String toString() {
        return String.format("%d;%s;%s", this.index, this.title, this.coordinates);
    }

    private void extractCoordinatesFromString(String coordinates) {
        if (coordinates == null) { return ; }
        if (coordinates.length() == 0) { return; }
        String[] coordinateElements = coordinates.split(",");
        this.latitude = Double.valueOf(coordinateElements[0]);
        this.longitude = Double.valueOf(coordinateElements[1]);
    }
}
