/*
 * Turns one version-check JSON document into package-private fields: latest and minimum app
 * versions, per-OS support and warning maps, app URLs, and migration and decommission settings.
 * parse checks the document's app name first. It then fills each map through parseStringMap or
 * parseNewOsWarning into a temporary map, which replaces the field only when parsing succeeds, so
 * a failed read leaves the empty map made by the constructor. updateOsVersionRange derives the
 * tested OS range from numeric supportos keys, and toString prints a subset of the fields.
 */
package app.versioncheck;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version and migration settings parsed from one JSON document; maps that are not found stay as
 * created (empty).
 */
class VersionInfo {
    boolean migrateOsEnabled = false;
    boolean decommissioned = false;
    String migrateId = "";
    String migrateUrl = "";
    String migrateCheckUrl = "";
    String migrateInstall = "";
    String migrateIamSmart = "";
    String app = null;
    /**
     * These start at 9999 and 0, so the first numeric supportos key sets both; with no numeric key
     * the minimum stays greater than the maximum.
     */
    int osMinTestedVer = 9999;
    int osMaxTestedVer = 0;
    String minSupportAppVer = null;
    String latestAppVer = null;
    /**
     * Holds the raw JSON text, and is set only when the app name matched.
     */
    String sourceString = null;
    HashMap<String, String> supportedOs = null;
    HashMap<String, String> newOsWarning = null;
    HashMap<String, String> appUrl = null;
    HashMap<String, String> migrateDetail = null;
    HashMap<String, String> migrateMessageDetail = null;
    HashMap<String, String> migrateCheckingA1 = null;
    HashMap<String, String> migrateCheckingB1 = null;
    HashMap<String, String> migrateCheckingA2 = null;
    HashMap<String, String> migrateCheckingB2 = null;
    HashMap<String, String> decommissDetail = null;

    /**
     * Every map starts empty and is only ever replaced by another non-null map, which toString
     * relies on when it prints them.
     */
    VersionInfo() {
        supportedOs = new HashMap();
        newOsWarning = new HashMap();
        appUrl = new HashMap();
        migrateDetail = new HashMap();
        migrateMessageDetail = new HashMap();
        migrateCheckingA1 = new HashMap();
        migrateCheckingB1 = new HashMap();
        migrateCheckingA2 = new HashMap();
        migrateCheckingB2 = new HashMap();
        decommissDetail = new HashMap();
    }

    /**
     * Copies every key of the named sub-object as strings into map. Returns false when the
     * object or its names are missing or a name cannot be read; entries read before a failure stay
     * in map.
     */
    static boolean parseStringMap(HashMap map, JSONObject json, String name)
    {
        boolean parsed = false;
        JSONObject object = json.optJSONObject(name);
        if(object != null)
        {
            org.json.JSONArray names = object.names();
            if(names != null)
            {
                parsed = true;
                int count = names.length();
                int j = 0;
                try
                {
                    names.getString(0);
                    while(j < count)
                    {
                        String key = names.getString(j);
                        // optString turns non-string values such as numbers or nested objects into
                        // their text, so every stored value is a string.
                        map.put(key, object.optString(key));
                        j++;
                    }
                }
                catch(org.json.JSONException e)
                {
                    parsed = false;
                }
            }
        }
        return parsed;
    }

    // flattens the nested "newOsWarning" object into "outerKey|innerKey" entries
    static boolean parseNewOsWarning(HashMap map, JSONObject json)
    {
        JSONObject warnings = json.optJSONObject("newOsWarning");
        if(warnings != null)
        {
            JSONArray names = warnings.names();
            if(names != null)
            {
                int count = names.length();
                try
                {
                    // osMap is reused for each OS name and cleared after copying, so entries never
                    // carry over from one OS to the next.
                    HashMap osMap = new HashMap();
                    for(int j = 0; j < count; j++)
                    {
                        String os = names.getString(j);
                        // An OS entry whose value is not an object, or is an empty object, is
                        // skipped without failing the whole map. Example: {"13":{"en":"u"}} yields
                        // the single entry 13|en with value u.
                        if(parseStringMap(osMap, warnings, os) && osMap.size() > 0)
                        {
                            for(String key : (String[])osMap.keySet().toArray(new String[osMap.size()]))
                                map.put(os + "|" + key, (String)osMap.get(key));
                        }
                        osMap.clear();
                    }
                    // Returns true even when every OS entry was skipped, so an empty result still
                    // replaces the field in parse.
                    return true;
                }
                catch(JSONException e)
                {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * appId is the expected app name; a document for a different app throws instead of returning
     * partial data.
     */
    static VersionInfo parse(String appId, String source) throws JSONException
    {
        // Malformed text makes the JSONObject constructor throw JSONException to the caller before
        // any field is read.
        JSONObject json = new JSONObject(source);
        VersionInfo info = new VersionInfo();
        info.app = json.optString("app");
        // The app name must equal appId exactly; otherwise the exception below is thrown and no
        // VersionInfo is returned.
        if(appId.equals(info.app))
        {
            info.sourceString = source;
            // optString returns an empty string for a missing key, so after a successful parse
            // these version fields are never null.
            info.latestAppVer = json.optString("latestappver");
            info.minSupportAppVer = json.optString("minsupportappver");
            HashMap appUrl = new HashMap();
            if(parseStringMap(appUrl, json, "appurl"))
                info.appUrl = appUrl;
            HashMap newOsWarning = new HashMap();
            if(parseNewOsWarning(newOsWarning, json))
                info.newOsWarning = newOsWarning;
            HashMap supportedOs = new HashMap();
            // updateOsVersionRange only reads supportedOs, so the range is settled once this block
            // has run.
            if(parseStringMap(supportedOs, json, "supportos"))
            {
                info.supportedOs = supportedOs;
                info.updateOsVersionRange();
            }
            // Every read below uses this object; a document without a "migrate" object reads as
            // an empty one, so the migrate settings stay empty.
            JSONObject migrate = json.optJSONObject("migrate");
            if(migrate == null)
                migrate = new JSONObject();
            HashMap migrateMessageDetail = new HashMap();
            if(parseStringMap(migrateMessageDetail, migrate, "migrateMessageDetail"))
            {
                info.migrateMessageDetail = migrateMessageDetail;
                info.updateOsVersionRange();
            }
            HashMap migrateDetail = new HashMap();
            if(parseStringMap(migrateDetail, migrate, "migratedetail"))
            {
                info.migrateDetail = migrateDetail;
                info.updateOsVersionRange();
            }
            HashMap migrateCheckingA1 = new HashMap();
            if(parseStringMap(migrateCheckingA1, migrate, "migratecheckingA1"))
            {
                info.migrateCheckingA1 = migrateCheckingA1;
                info.updateOsVersionRange();
            }
            HashMap migrateCheckingB1 = new HashMap();
            if(parseStringMap(migrateCheckingB1, migrate, "migratecheckingB1"))
            {
                info.migrateCheckingB1 = migrateCheckingB1;
                info.updateOsVersionRange();
            }
            HashMap migrateCheckingA2 = new HashMap();
            if(parseStringMap(migrateCheckingA2, migrate, "migratecheckingA2"))
            {
                info.migrateCheckingA2 = migrateCheckingA2;
                info.updateOsVersionRange();
            }
            HashMap migrateCheckingB2 = new HashMap();
            if(parseStringMap(migrateCheckingB2, migrate, "migratecheckingB2"))
            {
                info.migrateCheckingB2 = migrateCheckingB2;
                info.updateOsVersionRange();
            }
            // Unlike the migrate maps, decommissdetail is read from the top-level object.
            HashMap decommissDetail = new HashMap();
            if(parseStringMap(decommissDetail, json, "decommissdetail"))
            {
                info.decommissDetail = decommissDetail;
                info.updateOsVersionRange();
            }
            // Both flags read top-level keys and are true only for the exact string Y; values such
            // as y or yes, or a missing key, give false.
            info.migrateOsEnabled = isMigrate(decommissDetail, json);
            info.decommissioned = isDecommissioned(decommissDetail, json);
            // These fall back to empty strings when the migrate object or its keys are absent.
            info.migrateId = migrate.optString("migrateID");
            info.migrateUrl = migrate.optString("migrateurl");
            info.migrateCheckUrl = migrate.optString("migratecheckurl");
            info.migrateInstall = migrate.optString("migrateInstall");
            info.migrateIamSmart = migrate.optString("migrateiAMSmart");
            return info;
        } else
        {
            throw new JSONException("incorrect json file");
        }
    }

    static boolean isDecommissioned(HashMap details, JSONObject json) {
        return json.optString("isdecommiss").equals("Y");
    }

    static boolean isMigrate(HashMap details, JSONObject json) {
        return json.optString("ismigrate").equals("Y");
    }

    /**
     * Widens the range with each supportedOs key that parses as an int and ignores every other
     * key. Example: keys 10, 8 and beta give a minimum of 8 and a maximum of 10.
     */
    private void updateOsVersionRange()
    {
        if(supportedOs.size() > 0)
        {
            String keys[] = supportedOs.keySet().toArray(new String[supportedOs.size()]);
            int count = keys.length;
            int j = 0;
            while(j < count)
            {
                String key = keys[j];
                try
                {
                    int version = Integer.parseInt(key);
                    if(osMaxTestedVer < version)
                        osMaxTestedVer = version;
                    if(osMinTestedVer > version)
                        osMinTestedVer = version;
                }
                catch(NumberFormatException e) { }
                j++;
            }
        }
    }

    /**
     * Leaves out the migration and decommission fields.
     */
    public String toString()
    {
        return "osMinTestedVer:  " + osMinTestedVer + "\nosMaxTestedVer: " + osMaxTestedVer + "\nappMinSupportVer: " + minSupportAppVer + "\nappLatestVer: " + latestAppVer + "\nsupportedOs: " + supportedOs.toString() + "\nnewOsWarningUrl: " + newOsWarning.toString() + "\nappUrl: " + appUrl.toString() + "\nsourceString: " + sourceString;
    }
}
