/*
 * Stand-in for android-maps-utils' KmlLayer (the served 0.4.x needs much more of the Maps API and its own resources):
 * puts each Placemark's Points on the map as markers titled by its name, and its LineStrings as polylines.
 */
package com.google.maps.android.kml;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KmlLayer {
	private final GoogleMap map;
	private final Document document;

	/**
	 * The context goes unused here, while the android-maps-utils KmlLayer keeps it for rendering
	 * the layer.
	 */
	public KmlLayer(GoogleMap map, InputStream stream, Context context) throws ParserConfigurationException, SAXException, IOException {
		this.map = map;
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
	}

	/**
	 * Polygons, styles and ground overlays are left out here, though the library's layer draws
	 * them all.
	 */
	public void addLayerToMap() {
		NodeList placemarks = document.getElementsByTagName("Placemark");
		for (int i = 0; i < placemarks.getLength(); i++) {
			Element placemark = (Element) placemarks.item(i);
			NodeList names = placemark.getElementsByTagName("name");
			String title = names.getLength() > 0 ? names.item(0).getTextContent().trim() : null;
			NodeList points = placemark.getElementsByTagName("Point");
			for (int j = 0; j < points.getLength(); j++) {
				map.addMarker(new MarkerOptions().position(coordinates((Element) points.item(j)).get(0)).title(title));
			}
			NodeList lines = placemark.getElementsByTagName("LineString");
			for (int j = 0; j < lines.getLength(); j++) {
				map.addPolyline(new PolylineOptions().addAll(coordinates((Element) lines.item(j))));
			}
		}
	}

	// KML writes "longitude,latitude[,altitude]" tuples separated by white space.
	private static List<LatLng> coordinates(Element geometry) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (String tuple : geometry.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+")) {
			String[] values = tuple.split(",");
			points.add(new LatLng(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
		}
		return points;
	}
}
