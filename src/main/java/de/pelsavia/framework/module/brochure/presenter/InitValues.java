/*
 * Holds the settings passed into the brochure dialog and converts them to and from a JSON string.
 * Setters ignore null or empty input, keep the previous value and return this for chaining.
 * toJsonString and toObject use the same key names, so a written string can be read back.
 */
package de.pelsavia.framework.module.brochure.presenter;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.StringUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitValues {

    /**
     * ePaperId defaults to "0", so callers parsing it as an int get a number when none was
     * supplied.
     */
    private String ePaperId = "0", initPage = "", versionName = "", date = "", size = "", androidConfigString = "";
    /**
     * A set, so duplicate issue ids collapse and the order written to JSON is not fixed.
     */
    private Set<String> issuesToDownload = new HashSet<>();

    public String getVersionName() {
        return versionName;
    }

    public String getDate() {
        return date;
    }

    public InitValues setDate(String date) {
        if (date != null && !date.isEmpty())
            this.date = date;
        return this;
    }

    public String getSize() {
        return size;
    }

    public InitValues setSize(String size) {
        if (size != null && !size.isEmpty())
            this.size = size;
        return this;
    }

    public String getePaperId() {
        return ePaperId;
    }

    public InitValues setePaperId(String ePaperId) {
        // A non-numeric id is dropped without notice and the old value stays.
        if (ePaperId != null && !ePaperId.isEmpty() && StringUtilities.isStringNumeric(ePaperId))
            this.ePaperId = ePaperId;
        return this;
    }

    public String getInitPage() {
        return initPage;
    }

    public InitValues setInitPage(String initPage) {
        if (initPage != null && !initPage.isEmpty())
            this.initPage = initPage;
        return this;
    }

    public InitValues setVersionName(String versionName) {
        if (versionName != null && !versionName.isEmpty())
            this.versionName = versionName;
        return this;
    }

    public String toJsonString() {
        String s = "";
        try {
            JSONObject o = new JSONObject();
            o.put("ePaperId", ePaperId);
            o.put("initPage", initPage);
            o.put("date", date);
            o.put("size", size);
            o.put("versionName", versionName);
            o.put("androidConfigString", androidConfigString);
            o.put("relatedIssues", new JSONArray(issuesToDownload));
            s = o.toString();
        } catch (Exception e) {
            Logger.getLogger(this).error(e);
        }
        return s;
    }

    public InitValues toObject(String initValueString) {
        // The result is always a new instance; the receiver's own fields are neither read nor
        // changed.
        InitValues res = new InitValues();
        if (initValueString != null && !initValueString.isEmpty()) {
            try {
                JSONObject o = new JSONObject(initValueString);
                // getString and getJSONArray throw when a key is missing, so parsing stops there.
                // With "size" absent, ePaperId, initPage and date are set and the rest keep
                // defaults; the error is logged and the partial object is returned.
                res.setePaperId(o.getString("ePaperId"))
                        .setInitPage(o.getString("initPage"))
                        .setDate(o.getString("date"))
                        .setSize(o.getString("size"))
                        .setVersionName(o.getString("versionName"))
                        .setAndroidConfigString(o.getString("androidConfigString"))
                        .setRelatedIssues(o.getJSONArray("relatedIssues"));
            } catch (Exception e) {
                Logger.getLogger(this).error(e);
            }
        }
        return res;
    }

    private InitValues setRelatedIssues(JSONArray relatedIssues) {
        // Adds to the existing set instead of replacing it; elements that getString cannot read
        // are skipped.
        if (relatedIssues != null && relatedIssues.length() != 0) {
            for (int i = 0; i < relatedIssues.length(); i++) {
                try {
                    issuesToDownload.add(relatedIssues.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return this;
    }

    public InitValues setAndroidConfigString(String androidConfigString) {
        if (androidConfigString != null && !androidConfigString.isEmpty()) {
            this.androidConfigString = androidConfigString;
        }
        return this;
    }

    public String getAndroidConfigString() {
        return androidConfigString;
    }

    public void addIssue(String issueId) {
        this.issuesToDownload.add(issueId);
    }

    public void removeIssue(String issueId) {
        this.issuesToDownload.remove(issueId);
    }

    public List<String> getRelatedIssues() {
        // Returns a copy, so changing the list leaves the set untouched.
        return new ArrayList<>(issuesToDownload);
    }

    public InitValues setIssuesToDownload(Set<String> issuesToDownload) {
        // Stores the given set itself, not a copy; an empty set is ignored and the current one is
        // kept.
        if (issuesToDownload != null && !issuesToDownload.isEmpty())
            this.issuesToDownload = issuesToDownload;
        return this;
    }
}
