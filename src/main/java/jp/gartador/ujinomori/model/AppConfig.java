/*
 * Holds the shop settings parsed from the config object of the config answer: which QR master goes
 * in which slot, three feature switches, a stamp-plus id and a license key.
 */
package jp.gartador.ujinomori.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's app settings from the server's config answer.
 */
public class AppConfig {

    /** Places a QR stamp of the given master id in the given slot. */
    public static class QrMaster {
        /**
         * Both are read with getInt, so a missing or non-numeric value throws JSONException and
         * fails the whole config.
         */
        private final int masterId;
        private final int slot;

        QrMaster(JSONObject json) throws JSONException {
            masterId = json.getInt("master_id");
            slot = json.getInt("slot");
        }

        public int getMasterId() {
            return masterId;
        }

        public int getSlot() {
            return slot;
        }
    }

    /**
     * Kept in server order; getQrMasters returns this list itself, so every caller shares it.
     */
    private final List<QrMaster> qrMasters = new ArrayList<>();
    private final int stampPlusId;
    private final boolean qrReaderEnabled;
    private final boolean necStampEnabled;
    private final boolean rankUpEnabled;
    private final String echossLicenseKey;

    /**
     * Every key is required: getInt, getBoolean and getString throw on a missing key, and
     * getBoolean accepts only a boolean or the text true or false.
     */
    public AppConfig(JSONObject json) throws JSONException {
        JSONArray masters = json.getJSONArray("qr_masters");
        // An empty qr_masters array leaves the list empty.
        for (int i = 0; i < masters.length(); i++) {
            qrMasters.add(new QrMaster(masters.getJSONObject(i)));
        }
        stampPlusId = json.getInt("stamp_plus_id");
        qrReaderEnabled = json.getBoolean("qr_reader");
        necStampEnabled = json.getBoolean("nec_stamp");
        rankUpEnabled = json.getBoolean("rank_up");
        echossLicenseKey = json.getString("echoss_license_key");
    }

    public List<QrMaster> getQrMasters() {
        return qrMasters;
    }

    public int getStampPlusId() {
        return stampPlusId;
    }

    public boolean isQrReaderEnabled() {
        return qrReaderEnabled;
    }

    public boolean isNecStampEnabled() {
        return necStampEnabled;
    }

    public boolean isRankUpEnabled() {
        return rankUpEnabled;
    }

    public String getEchossLicenseKey() {
        return echossLicenseKey;
    }
}
