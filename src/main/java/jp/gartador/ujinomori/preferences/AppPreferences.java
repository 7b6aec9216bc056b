/*
 * Keeps app settings in Android SharedPreferences behind one process-wide instance obtained
 * through getInstance. The constructor opens two private preference files, and every accessor
 * shown reads or writes the second one, secondPrefs. Most setters and getters come in pairs over
 * the same key. Many keys are a fixed prefix joined to an ID string, so one file holds a separate
 * value for each ID. Setters commit each change at once, getters fall back to a per-key default
 * when nothing was saved, and the device FCM token is also cached in memory.
 */
package jp.gartador.ujinomori.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private SharedPreferences mainPrefs, secondPrefs;
    /**
     * File names passed to getSharedPreferences; renaming them opens different files, so values
     * saved under the old names would no longer be read.
     */
    private String mainPrefsName = "screenmanager_play",
            secondPrefsName = "screenmanager_play1";
    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static AppPreferences instance;
    private Context context;

    /**
     * In-memory copy of the last value given to setDeviceFcm, used by getDeviceFcm when the stored
     * value is empty; it starts empty in each new process.
     */
    private String cachedDeviceFcm = "";

    /**
     * Private, so instances come only from getInstance; MODE_PRIVATE makes both files private to
     * this app.
     */
    private AppPreferences(Context context) {
        this.mainPrefs = context.getSharedPreferences(mainPrefsName, Context.MODE_PRIVATE);
        this.secondPrefs = context.getSharedPreferences(secondPrefsName, Context.MODE_PRIVATE);
        this.context = context;
    }

    /**
     * Only the first call's context is used; later calls return the same object and ignore their
     * argument, and that first context stays referenced by the static instance.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {

            instance = new AppPreferences(context);
            return instance;
        }
        return instance;
    }

    ///////////////////////////////////////////////////second prefs///////////////////////////////////////////////////
    public void setOnPush(int id, boolean first)

    {
        // The key is the prefix plus the id, so id 3 is stored as "OnPush3" and each id has its
        // own flag. commit() writes synchronously, so the caller waits until the value is stored.
        secondPrefs.edit().putBoolean("OnPush" + id, first).commit();
    }


    public boolean isOnPush(int index)
    {
        // An id that was never set reads as false.
        return secondPrefs.getBoolean("OnPush" + index, false);
    }

    public void setUrlTemplate(String urlTemplate)

    {
        // urlTemplate, urlCommon and urlFolder are single keys with no id suffix, so there is one
        // value of each for all callers.
        secondPrefs.edit().putString("urlTemplate", urlTemplate).commit();
    }


    public String getUrlTemplate()
    {
        // Returns an empty string when nothing has been saved.
        return secondPrefs.getString("urlTemplate", "");
    }

    public void setUrlCommon(String urlCommon)

    {
        secondPrefs.edit().putString("urlCommon", urlCommon).commit();
    }


    public String getUrlCommon()
    {
        return secondPrefs.getString("urlCommon", "");
    }

    public void setUrlFolder(String urlFolder)

    {
        secondPrefs.edit().putString("urlFolder", urlFolder).commit();
    }


    public  void setVersionServer(String ID,String version)
    {
        // Version strings are kept per ID: "version_server" with ID "7" is stored as
        // "version_server7". The server versions default to empty, while the app and theme-app
        // versions default to "1.0".
        secondPrefs.edit().putString("version_server" + ID, version).commit();
    }
    public  String getVersionServer(String ID)
    {
        return  secondPrefs.getString("version_server" + ID, "");
    }

    public  void setVersionThemeServer(String ID,String version)
    {
        secondPrefs.edit().putString("version_theme_server" + ID, version).commit();
    }
    public  String getVersionThemeServer(String ID)
    {
        return  secondPrefs.getString("version_theme_server" + ID, "");
    }

    public  void setVersionThemeApp(String ID,String version)
    {
        secondPrefs.edit().putString("version_theme_app" + ID, version).commit();
    }
    public  String getVersionThemeApp(String ID)
    {
        return  secondPrefs.getString("version_theme_app" + ID, "1.0");
    }

    public  void setVersionApp(String ID,String version)
    {
        secondPrefs.edit().putString("version_app" + ID, version).commit();
    }
    public  String getVersionApp(String ID)
    {
        return  secondPrefs.getString("version_app" + ID, "1.0");
    }
    public  void setRemoveFolder(String ID, boolean remove)
    {
        // Boolean flags keyed by prefix plus ID read as false when absent.
        secondPrefs.edit().putBoolean("RemoveFolder" + ID, remove).commit();
    }

    public  boolean isRemoveFolder(String ID)
    {
        return secondPrefs.getBoolean("RemoveFolder" + ID, false);
    }

    public  void setDownloadSuccess(String ID,boolean success)
    {
        secondPrefs.edit().putBoolean("DownloadSuccess" + ID, success).commit();
    }
    public  void setShopId(String ID,String id_shop)
    {
        secondPrefs.edit().putString("shop_id" + ID, id_shop).commit();
    }
    public  String getShopId(String ID)
    {
        // An empty string means no shop id has been saved for this ID.
        return secondPrefs.getString("shop_id" + ID, "");
    }
    public  void setThemeId(String ID,String theme_id)
    {
        secondPrefs.edit().putString("ThemeID" + ID, theme_id).commit();
    }
    public  String getThemeId(String ID)
    {
        return secondPrefs.getString("ThemeID" + ID, "");
    }

    public  void setPageId(String ID,int page_id)
    {
        secondPrefs.edit().putInt("PageID" + ID, page_id).commit();
    }
    public  int getPageId(String ID)
    {
        // Returns 0 for an ID with no saved page.
        return secondPrefs.getInt("PageID" + ID, 0);
    }

    public  long getTimeApp(String ID)
    {
        // Defaults to 1, not 0, when no time has been saved for this ID.
        return secondPrefs.getLong("TimeApp" + ID, 1);
    }
    public  void setTimeApp(String ID,long time)
    {
        secondPrefs.edit().putLong("TimeApp" + ID, time).commit();
    }

    public  void setNumberRetry(String ID,int number_retry)
    {
        secondPrefs.edit().putInt("number_retry" + ID, number_retry).commit();
    }

    public  int getNumberRetry(String ID)
    {
        // Defaults to 3 when no retry count has been saved for this ID.
        return secondPrefs.getInt("number_retry" + ID, 3);
    }

    public  void setRetryMessage(String ID,String message)
    {
        secondPrefs.edit().putString("retry_message" + ID, message).commit();
    }
    public  String getBeaconUuid(String ID)
    {
        // The beacon UUID and major are both stored as strings per ID and read as empty when
        // unset.
        return secondPrefs.getString("BeaconUUID" + ID, "");
    }
    public  void setBeaconUuid(String ID,String uuid)
    {
        secondPrefs.edit().putString("BeaconUUID" + ID, uuid).commit();
    }

    public  String getBeaconMajor(String ID)
    {
        return secondPrefs.getString("BeaconMAJOR" + ID, "");
    }

    public  void setBeaconMajor(String ID,String shop_major)
    {
        secondPrefs.edit().putString("BeaconMAJOR" + ID, shop_major).commit();
    }

    public  boolean isFinishDownload(String ID)
    {
        return secondPrefs.getBoolean("FinishDownload" + ID, false);
    }

    public  void setFinishDownload(String ID, boolean finish)
    {
        secondPrefs.edit().putBoolean("FinishDownload" + ID, finish).commit();
    }

    public  void setOpenPop(String ID, boolean open)
    {
        secondPrefs.edit().putBoolean("OpenPOP" + ID, open).commit();
    }

    public  boolean isOpenPop(String ID)
    {
        return secondPrefs.getBoolean("OpenPOP" + ID, false);
    }

    public  void setThemeColor(String ID,String theme_color)
    {
        secondPrefs.edit().putString("ThemeColor" + ID, theme_color).commit();
    }
    public  String getThemeColor(String ID)
    {
        return secondPrefs.getString("ThemeColor" + ID, "");
    }

    public  String getAuthToken(String ID)
    {
        return secondPrefs.getString("auth_token" + ID, "");
    }

    public  void setAuthToken(String ID,String auth_token)
    {
        secondPrefs.edit().putString("auth_token" + ID, auth_token).commit();
    }

    public  String getImageSetting(String ID)
    {
        return secondPrefs.getString("Image_Setting" + ID, "");
    }
    public  void setImageSetting(String ID,String image_setting)
    {
        secondPrefs.edit().putString("Image_Setting" + ID, image_setting).commit();
    }

    public  String getLanguage(String ID)
    {
        // The getter and setter share the exact key prefix "lanugage"; changing it in only one of
        // them would stop stored values from being found.
        return secondPrefs.getString("lanugage" + ID, "");
    }

    public  void setLanguage(String ID, String lang)
    {
        secondPrefs.edit().putString("lanugage" + ID, lang).commit();
    }

    public  String getUserId(String ID)
    {
        return secondPrefs.getString("UserID" + ID, "");
    }

    public  void setUserId(String ID, String user_id)
    {
        secondPrefs.edit().putString("UserID" + ID, user_id).commit();
    }

    public  String getCardNumber(String ID)
    {
        return secondPrefs.getString("CardNumber" + ID, "");
    }
    public  void setCardNumber(String ID, String card)
    {
        secondPrefs.edit().putString("CardNumber" + ID, card).commit();
    }

    public  String getCardNumber2(String ID)
    {
        return secondPrefs.getString("CardNumber2" + ID, "");
    }
    public  void setCardNumber2(String ID, String card2)
    {
        secondPrefs.edit().putString("CardNumber2" + ID, card2).commit();
    }

    public  String getCardNumber3(String ID)
    {
        return secondPrefs.getString("CardNumber3" + ID, "");
    }
    public  void setCardNumber3(String ID, String card3)
    {
        secondPrefs.edit().putString("CardNumber3" + ID, card3).commit();
    }

    public  String getCardNumber4(String ID)
    {
        return secondPrefs.getString("CardNumber4" + ID, "");
    }
    public  void setCardNumber4(String ID, String card4)
    {
        secondPrefs.edit().putString("CardNumber4" + ID, card4).commit();
    }

    public  String getGender(String ID)
    {
        // Gender, Age, Work and Address default to the string "1", not to empty, when nothing has
        // been saved for the ID.
        return secondPrefs.getString("Gender" + ID, "1");
    }
    public  void setGender(String ID, String gender)
    {
        secondPrefs.edit().putString("Gender" + ID, gender).commit();
    }

    public  String getAge(String ID)
    {
        return secondPrefs.getString("Age" + ID, "1");
    }
    public  void setAge(String ID, String age)
    {
        secondPrefs.edit().putString("Age" + ID, age).commit();
    }
    public  String getWork(String ID)
    {
        return secondPrefs.getString("Work" + ID, "1");
    }
    public  void setWork(String ID, String work)
    {
        secondPrefs.edit().putString("Work" + ID, work).commit();
    }
    public  String getAddress(String ID)
    {
        return secondPrefs.getString("Address" + ID, "1");
    }
    public  void setAddress(String ID, String address)
    {
        secondPrefs.edit().putString("Address" + ID, address).commit();
    }



    public  int getId()
    {
        // One app-wide int under the key "id", defaulting to 1; unlike the methods above, it takes
        // no ID suffix.
        return secondPrefs.getInt("id", 1);
    }
    public void setId(int id)
    {
        secondPrefs.edit().putInt("id", id).commit();
    }

    public  String getCouponId()
    {
        // The default is the text "null", not a null reference, so an unset value reads back as
        // that four-letter string; TicketID and NewsID behave the same way.
        return secondPrefs.getString("CouponID", "null");
    }

    public  void setCouponId(String CouponId) {
        secondPrefs.edit().putString("CouponID", CouponId).commit();
    }

    public  String getTicketId()
    {
        return secondPrefs.getString("TicketID", "null");
    }

    public  void setTicketId(String TicketId) {
        secondPrefs.edit().putString("TicketID", TicketId).commit();
    }

    public  String getNewsId()
    {
        return secondPrefs.getString("NewsID", "null");
    }

    public  void setNewsId(String NewsId) {
        secondPrefs.edit().putString("NewsID", NewsId).commit();
    }

    public  void setStartActivitySuccess(boolean success)
    {
        secondPrefs.edit().putBoolean("StartActivitySuccess", success).commit();
    }

    public  boolean isStartActivitySuccess()
    {
        // Reads false until setStartActivitySuccess(true) has been committed.
        return secondPrefs.getBoolean("StartActivitySuccess", false);
    }

    public  String getUrlCommonCommon()
    {
        return secondPrefs.getString("urlCommonCommon", "");
    }

    public  void setUrlCommonCommon(String urlCommonCommon)
    {
        secondPrefs.edit().putString("urlCommonCommon", urlCommonCommon).commit();
    }

    public  String getUrlTemplateCommon()
    {
        return secondPrefs.getString("urlTemplateCommon", "");
    }

    public  void setUrlTemplateCommon(String urlTemplateCommon)
    {
        secondPrefs.edit().putString("urlTemplateCommon", urlTemplateCommon).commit();
    }

    public  void setArrayUser(String array_user)
    {
        secondPrefs.edit().putString("Array_User", array_user).commit();
    }

    public  String getArrayUser()
    {
        return secondPrefs.getString("Array_User", "");
    }

    public  String getListSortedDataId()
    {
        return secondPrefs.getString("list_sorted_data_id", "");
    }

    public  void setListSortedDataId(String ids)
    {
        secondPrefs.edit().putString("list_sorted_data_id", ids).commit();
    }

    public  void setArrayShop(String array_shop)
    {
        secondPrefs.edit().putString("Array_Shop", array_shop).commit();
    }

    public  String getArrayShop()
    {
        return secondPrefs.getString("Array_Shop", "");
    }

    public  void setImageOmise(String image_omise)
    {
        secondPrefs.edit().putString("Image_Omise", image_omise).commit();
    }

    public  String getImageOmise()
    {
        return secondPrefs.getString("Image_Omise", "");
    }

    public  void setImageUpload(String image_upload)
    {
        secondPrefs.edit().putString("ImageUpload", image_upload).commit();
    }

    public  String getImageUpload()
    {
        return secondPrefs.getString("ImageUpload", "");
    }

    public  boolean isOpenAppIdOmise()
    {
        // The getter and setter share the key "setOpenAppIDOmise" exactly as written.
        return secondPrefs.getBoolean("setOpenAppIDOmise", false);
    }

    public  void setOpenAppIdOmise(boolean flagSetAppId)
    {
        secondPrefs.edit().putBoolean("setOpenAppIDOmise", flagSetAppId).commit();
    }
    public  String getZuttorideToken(String ID)
    {
        // One token per ID, read as empty when unset.
        return secondPrefs.getString("ZuttorideToken" + ID, "");
    }
    public  void setZuttorideToken(String ID,String token_zutto)
    {
        secondPrefs.edit().putString("ZuttorideToken" + ID, token_zutto).commit();
    }

    public  String getZuttorideTitle()
    {
        // A single title for all callers, under the key "ZuttorideTtitle", which the getter and
        // setter must keep identical.
        return secondPrefs.getString("ZuttorideTtitle", "");
    }

    public  void setZuttorideTitle(String title_zutto)
    {
        secondPrefs.edit().putString("ZuttorideTtitle", title_zutto).commit();
    }

    public  void setDeviceFcm(String device_fcm)
    {
        // The value is written to the file and also kept in memory, so getDeviceFcm can still
        // return it if the stored value reads back empty.
        secondPrefs.edit().putString("Device_FCM", device_fcm).commit();
        cachedDeviceFcm = device_fcm;
    }

    public  String getDeviceFcm()
    {
        // Returns the stored token unless it is empty, and otherwise the in-memory copy. For
        // example, after setDeviceFcm("abc") both hold "abc"; in a new process the cache starts
        // empty, so the stored value alone decides.
        return  secondPrefs.getString("Device_FCM", "").equals("") ? cachedDeviceFcm : secondPrefs.getString("Device_FCM", "");
    }

}
