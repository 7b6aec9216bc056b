/*
 * Parses the card answer: the stamps array becomes Stamp entries in order, while modes stays raw
 * JSON and is read per mode name on demand.
 */
package jp.gartador.ujinomori.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's stamps and each mode's card layout, from the server's card answer.
 */
public class StampData {

    public static class Stamp {
        private final String key;
        private final String label;
        private final int qrId;

        /**
         * key, label and qr_id are all required; key is read only through getStampKey.
         */
        Stamp(JSONObject json) throws JSONException {
            key = json.getString("key");
            label = json.getString("label");
            qrId = json.getInt("qr_id");
        }

        public String getLabel() {
            return label;
        }

        public int getQrId() {
            return qrId;
        }
    }

    private final List<Stamp> stamps = new ArrayList<>();
    /**
     * Not parsed up front, so a malformed mode only shows when its values are asked for.
     */
    private final JSONObject modes;

    public StampData(JSONArray stamps, JSONObject modes) throws JSONException {
        for (int i = 0; i < stamps.length(); i++) {
            this.stamps.add(new Stamp(stamps.getJSONObject(i)));
        }
        this.modes = modes;
    }

    public int getStampCount() {
        return stamps.size();
    }

    /**
     * index runs from 0 to getStampCount() - 1; outside that range List.get throws
     * IndexOutOfBoundsException.
     */
    public Stamp getStamp(int index) {
        return stamps.get(index);
    }

    public String getStampKey(int index) {
        return stamps.get(index).key;
    }

    /** An unknown mode has an empty pattern, title and text. */
    public String getLayoutPattern(String mode) {
        return modeValue(mode, "pattern");
    }

    public String getTitleImageName(String mode) {
        return modeValue(mode, "title_image");
    }

    public String getExplainText(String mode) {
        return modeValue(mode, "explain");
    }

    /**
     * optJSONObject gives null for a missing or non-object mode, and optString gives "" for a
     * missing name. A non-string value comes back as its text, so 3 comes back as "3".
     */
    private String modeValue(String mode, String name) {
        JSONObject values = modes.optJSONObject(mode);
        return values == null ? "" : values.optString(name);
    }
}
