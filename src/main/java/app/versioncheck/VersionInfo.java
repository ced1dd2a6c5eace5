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
     * Starts at 9999 and 0 so the first numeric OS key sets both bounds; with no numeric keys min
     * stays above max.
     */
    int osMinTestedVer = 9999;
    int osMaxTestedVer = 0;
    String minSupportAppVer = null;
    String latestAppVer = null;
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
     * Copies every key of the named sub-object as strings into hashmap. Returns false when the
     * object or its names are missing or a name cannot be read; entries read before a failure stay
     * in hashmap.
     */
    static boolean parseStringMap(HashMap hashmap, JSONObject jsonobject, String s)
    {
        boolean flag = false;
        JSONObject jsonobject1 = jsonobject.optJSONObject(s);
        if(jsonobject1 != null)
        {
            org.json.JSONArray jsonarray = jsonobject1.names();
            if(jsonarray != null)
            {
                flag = true;
                int i = jsonarray.length();
                int j = 0;
                try
                {
                    // Reads index 0 first so a bad first entry fails before any put.
                    jsonarray.getString(0);
                    while(j < i)
                    {
                        String s1 = jsonarray.getString(j);
                        hashmap.put(s1, jsonobject1.optString(s1));
                        j++;
                    }
                }
                catch(org.json.JSONException jsonexception)
                {
                    flag = false;
                }
            }
        }
        return flag;
    }

    // flattens the nested "newOsWarning" object into "outerKey|innerKey" entries
    static boolean parseNewOsWarning(HashMap hashmap, JSONObject jsonobject)
    {
        JSONObject jsonobject1 = jsonobject.optJSONObject("newOsWarning");
        if(jsonobject1 != null)
        {
            JSONArray jsonarray = jsonobject1.names();
            if(jsonarray != null)
            {
                int i = jsonarray.length();
                try
                {
                    HashMap hashmap1 = new HashMap();
                    for(int j = 0; j < i; j++)
                    {
                        String s = jsonarray.getString(j);
                        if(parseStringMap(hashmap1, jsonobject1, s) && hashmap1.size() > 0)
                        {
                            for(String s1 : (String[])hashmap1.keySet().toArray(new String[hashmap1.size()]))
                                hashmap.put(s + "|" + s1, (String)hashmap1.get(s1));
                        }
                        // The scratch map is cleared each round so keys from one OS do not carry
                        // into the next.
                        hashmap1.clear();
                    }
                    return true;
                }
                catch(JSONException jsonexception)
                {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * s is the expected app name; a document for a different app throws instead of returning
     * partial data.
     */
    static VersionInfo parse(String s, String s1) throws JSONException
    {
        JSONObject jsonobject = new JSONObject(s1);
        VersionInfo versioninfo = new VersionInfo();
        versioninfo.app = jsonobject.optString("app");
        if(s.equals(versioninfo.app))
        {
            versioninfo.sourceString = s1;
            versioninfo.latestAppVer = jsonobject.optString("latestappver");
            versioninfo.minSupportAppVer = jsonobject.optString("minsupportappver");
            HashMap hashmap = new HashMap();
            if(parseStringMap(hashmap, jsonobject, "appurl"))
                versioninfo.appUrl = hashmap;
            HashMap hashmap1 = new HashMap();
            if(parseNewOsWarning(hashmap1, jsonobject))
                versioninfo.newOsWarning = hashmap1;
            HashMap hashmap2 = new HashMap();
            if(parseStringMap(hashmap2, jsonobject, "supportos"))
            {
                versioninfo.supportedOs = hashmap2;
                // The OS range is computed only from supportedOs, so later calls to
                // updateOsVersionRange give the same result.
                versioninfo.updateOsVersionRange();
            }
            // Every read below uses this object; a document without a "migrate" object reads as
            // an empty one, so the migrate settings stay empty.
            JSONObject jsonobject1 = jsonobject.optJSONObject("migrate");
            if(jsonobject1 == null)
                jsonobject1 = new JSONObject();
            HashMap hashmap3 = new HashMap();
            if(parseStringMap(hashmap3, jsonobject1, "migrateMessageDetail"))
            {
                versioninfo.migrateMessageDetail = hashmap3;
                versioninfo.updateOsVersionRange();
            }
            HashMap hashmap4 = new HashMap();
            if(parseStringMap(hashmap4, jsonobject1, "migratedetail"))
            {
                versioninfo.migrateDetail = hashmap4;
                versioninfo.updateOsVersionRange();
            }
            HashMap hashmap5 = new HashMap();
            if(parseStringMap(hashmap5, jsonobject1, "migratecheckingA1"))
            {
                versioninfo.migrateCheckingA1 = hashmap5;
                versioninfo.updateOsVersionRange();
            }
            HashMap hashmap6 = new HashMap();
            if(parseStringMap(hashmap6, jsonobject1, "migratecheckingB1"))
            {
                versioninfo.migrateCheckingB1 = hashmap6;
                versioninfo.updateOsVersionRange();
            }
            HashMap hashmap7 = new HashMap();
            if(parseStringMap(hashmap7, jsonobject1, "migratecheckingA2"))
            {
                versioninfo.migrateCheckingA2 = hashmap7;
                versioninfo.updateOsVersionRange();
            }
            HashMap hashmap8 = new HashMap();
            if(parseStringMap(hashmap8, jsonobject1, "migratecheckingB2"))
            {
                versioninfo.migrateCheckingB2 = hashmap8;
                versioninfo.updateOsVersionRange();
            }
            HashMap hashmap9 = new HashMap();
            if(parseStringMap(hashmap9, jsonobject, "decommissdetail"))
            {
                versioninfo.decommissDetail = hashmap9;
                versioninfo.updateOsVersionRange();
            }
            // Both flags read the top-level "ismigrate" and "isdecommiss"; only the exact string
            // "Y" counts as true.
            boolean flag = isMigrate(hashmap9, jsonobject);
            versioninfo.migrateOsEnabled = flag;
            boolean flag1 = isDecommissioned(hashmap9, jsonobject);
            versioninfo.decommissioned = flag1;
            versioninfo.migrateId = jsonobject1.optString("migrateID");
            versioninfo.migrateUrl = jsonobject1.optString("migrateurl");
            versioninfo.migrateCheckUrl = jsonobject1.optString("migratecheckurl");
            versioninfo.migrateInstall = jsonobject1.optString("migrateInstall");
            versioninfo.migrateIamSmart = jsonobject1.optString("migrateiAMSmart");
            return versioninfo;
        } else
        {
            throw new JSONException("incorrect json file");
        }
    }

    static boolean isDecommissioned(HashMap param, JSONObject param1) {
        return param1.optString("isdecommiss").equals("Y");
    }

    static boolean isMigrate(HashMap param, JSONObject param1) {
        return param1.optString("ismigrate").equals("Y");
    }

    /**
     * Keys that are not integers are skipped; a map with keys "12" and "14" gives min 12 and max
     * 14.
     */
    private void updateOsVersionRange()
    {
        if(supportedOs.size() > 0)
        {
            String as[] = (String[])supportedOs.keySet().toArray(new String[supportedOs.size()]);
            int i = as.length;
            int j = 0;
            while(j < i)
            {
                String s = as[j];
                try
                {
                    int k = Integer.parseInt(s);
                    if(osMaxTestedVer < k)
                        osMaxTestedVer = k;
                    if(osMinTestedVer > k)
                        osMinTestedVer = k;
                }
                catch(NumberFormatException numberformatexception) { }
                j++;
            }
        }
    }

    public String toString()
    {
        return "osMinTestedVer:  " + osMinTestedVer + "\nosMaxTestedVer: " + osMaxTestedVer + "\nappMinSupportVer: " + minSupportAppVer + "\nappLatestVer: " + latestAppVer + "\nsupportedOs: " + supportedOs.toString() + "\nnewOsWarningUrl: " + newOsWarning.toString() + "\nappUrl: " + appUrl.toString() + "\nsourceString: " + sourceString;
    }
}
