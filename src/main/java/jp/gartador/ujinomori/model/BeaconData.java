/*
 * Parses the beacons array of the config answer into Beacon objects in array order, each holding
 * its id and a StampPoint carrying a position.
 */
package jp.gartador.ujinomori.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's beacons, each with the stamp point whose image its stamps show.
 */
public class BeaconData {

    public static class StampPoint {
        private final int position;

        StampPoint(JSONObject json) throws JSONException {
            // getInt accepts a number or numeric text; anything else throws and fails the whole
            // array.
            position = json.getInt("position");
        }

        public int getPosition() {
            return position;
        }
    }

    public static class Beacon {
        private final int beaconId;
        private final StampPoint stampPoint;

        Beacon(JSONObject json) throws JSONException {
            beaconId = json.getInt("beacon_id");
            stampPoint = new StampPoint(json.getJSONObject("stamp_point"));
        }

        public int getBeaconId() {
            return beaconId;
        }

        public StampPoint getStampPoint() {
            return stampPoint;
        }
    }

    private final List<Beacon> beacons = new ArrayList<>();

    /**
     * One malformed entry throws out of the constructor, so no partial list is kept.
     */
    public BeaconData(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            beacons.add(new Beacon(json.getJSONObject(i)));
        }
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<Beacon> getBeacons() {
        return beacons;
    }
}
