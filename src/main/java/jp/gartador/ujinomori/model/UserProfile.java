package jp.gartador.ujinomori.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card's owner: id, mode, and how many stamps were saved before the newest ones.
 */
public class UserProfile {
    private final int userId;
    private final String mode;
    private final int savedStampCount;

    public UserProfile(JSONObject json) throws JSONException {
        // All three keys are required. "id" is the value the activity saves as the user id.
        userId = json.getInt("id");
        mode = json.getString("mode");
        savedStampCount = json.getInt("saved_stamp_count");
    }

    public int getUserId() {
        return userId;
    }

    public String getMode() {
        return mode;
    }

    public int getSavedStampCount() {
        return savedStampCount;
    }
}
