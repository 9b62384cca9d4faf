/*
 * Parses the "data" object of an issue's JSON into scalar fields and into per-page maps sorted by
 * numeric page key. fillWithJsonData first reads the issue fields and related issue ids, then
 * counts the pageList keys, then builds the ressort name map and all per-page maps from the raw
 * JSON objects it has just stored. Until fillWithJsonData has run, every map field is null and
 * pageListIndex is 0. getEpaperPage then uses the isPanorama map to shift a page number past
 * panorama pages.
 */
package de.pelsavia.framework.module.ereader.data;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.BasicClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class
 * 
 * 
 */
public class EpaperData extends BasicClass {
    /**
     * Raw pageList object keyed by page-number strings; extractPageListValues reads its values
     * again, so it must be assigned before that call.
     */
    private JSONObject pageList = null;
    private JSONObject ressortIndex = null;
    private TreeMap<Integer, JSONObject> pageListMap = null;
    /** Der Name der Ausgabe */
    private String issueName = "";
    /** Das Datum als String */
    private String date = "";
    /** Index des GesamtJsons * */
    private int pageListIndex = 0;
    /**
     * Stays 0 when downloadSize is missing or not an integer.
     */
    private int downloadSize = 0;
    /**
     * Ressort key to ressort name, sorted by key, built by extractRessortValues.
     */
    private TreeMap<Integer, String> ressortIndexMap = null;
    private String edition = "";
    private boolean interactiveLayer = false;
    /**
     * Each per-page map below is keyed by the numeric page key and is replaced by a new map on
     * every fill; all values are kept as strings.
     */
    private TreeMap<Integer, String> title = null;
    private TreeMap<Integer, String> ressortTitle = null;
    private TreeMap<Integer, String> pdfUrl = null;
    private TreeMap<Integer, String> pdfHeight = null;
    private TreeMap<Integer, String> pdfWidth = null;
    /**
     * Holds the raw value as a string, so a JSON boolean true becomes "true", which is what
     * getEpaperPage compares against.
     */
    private TreeMap<Integer, String> isPanorama = null;
    private TreeMap<Integer, String> thumbUrl = null;
    private TreeMap<Integer, String> previewUrl = null;
    private TreeMap<Integer, String> originalUrl = null;
    private TreeMap<Integer, String> thumbnailHeight = null;
    private TreeMap<Integer, String> thumbnailWidth = null;
    /**
     * The preview size is read from the JSON keys normalHeight and normalWidth.
     */
    private TreeMap<Integer, String> previewHeight = null;
    private TreeMap<Integer, String> previewWidth = null;
    private TreeMap<Integer, String> originalHeight = null;
    private TreeMap<Integer, String> originalWidth = null;
    /**
     * Maps each page object's numeric "id" to the page key that holds it.
     */
    private HashMap<Integer, Integer> mediaToPdfMap = null;
    private String type = "";
    /**
     * A new list is created on each fill, so it is empty rather than null when the issue has no
     * related ids.
     */
    private List<String> relatedIssueIds = null;
    private String pageContentChanged = "";

    /**
     * Information from JSON file are loaded into the data structure.
     * 
     * @param data
     */
    public void fillWithJsonData(JSONObject data) throws JSONException {

        // getString, getJSONObject and getBoolean throw JSONException when a key is missing, which
        // aborts the fill with earlier fields already set; Epaper.loadEpaper then returns null.
        this.issueName = data.getString("issueName");
        this.date = data.getString("date");
        this.ressortIndex = data.getJSONObject("ressortIndex");
        this.interactiveLayer = data.getBoolean("interactiveLayer");
        this.edition = data.getString("edition");
        // optString yields an empty string for a missing key, so type and pageContentChanged never
        // abort the fill.
        this.type = data.optString("type");

        // für issue changed und page changed
        this.pageContentChanged = data.optString("pageContentChanged");
        this.extractRelatedIssues(data);

        // A missing or non-numeric downloadSize is caught here so it falls back to 0 instead of
        // failing the whole issue.
        try {
            this.downloadSize = data.getInt("downloadSize");
        } catch (JSONException e) {
            this.downloadSize = 0;
            Logger.getLogger(this).error("konnte keinen Wert für downloadSize setzen, daher auf 0 gesetzt");
        }

        // Extrahiere die Indexnummern der Ausgaben
        this.pageList = data.getJSONObject("pageList");
        // pageListIndex is the number of keys, not the largest key: keys "1","2","3" give 3.
        // EpaperController walks pages 1 to this count, which assumes keys run from 1 without
        // gaps; a non-numeric key throws NumberFormatException, which is not caught here.
        ArrayList<Integer> pageListIndexArray = new ArrayList<Integer>();
        @SuppressWarnings("unchecked")
        Iterator<String> it = pageList.keys();
        while (it.hasNext()) {
            pageListIndexArray.add(Integer.parseInt(it.next()));
        }
        this.pageListIndex = pageListIndexArray.size();

        // füllen mit allen Daten aus den Objekten
        this.ressortIndexMap = (TreeMap<Integer, String>) extractRessortValues(ressortIndex.keys());
        // Needs pageList assigned above, since the page values are read from it by key.
        this.pageListMap = extractPageListValues(pageList.keys());
    }

    /**
     * Extract related issues from the issue
     * 
     * @param json
     */
    private void extractRelatedIssues(JSONObject json) {

        // The list is created before parsing, so after a JSONException it still holds the ids read
        // before the failing element.
        try {
            this.relatedIssueIds = new ArrayList<String>();
            // relatedIssueIds
            JSONArray relatedIssues = json.optJSONArray("relatedIssueIds");
            // optJSONArray returns null both when the key is absent and when it is not an array.
            if (relatedIssues == null) {
                getLogger().debug("Die Ausgabe hat keine verbundenden Issues");
            } else {
                for (int i = 0; i < relatedIssues.length(); i++) {
                    relatedIssueIds.add(relatedIssues.getString(i));
                }
            }
        } catch (JSONException e) {
            getLogger().panic(e);
        }
    }

    /**
     * @param iterator
     */
    @SuppressWarnings("unchecked")
    private TreeMap<Integer, JSONObject> extractPageListValues(@SuppressWarnings("rawtypes") Iterator iterator)
            throws JSONException {
        // The TreeMap orders pages by numeric key, so each following loop fills its map in
        // ascending page order whatever the key order in the JSON.
        TreeMap<Integer, JSONObject> treeMap = new TreeMap<Integer, JSONObject>();

        // Zuweisen des TreeMaps zu den Titeln
        this.title = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu ressortTitle
        this.ressortTitle = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu pdfUrl
        this.pdfUrl = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu pdfHeight
        this.pdfHeight = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu pdfWidth
        this.pdfWidth = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu isPanorama
        this.isPanorama = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu thumbUrl
        this.thumbUrl = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu previewUrl
        this.previewUrl = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu originalUrl
        this.originalUrl = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu thumbnailHeight
        this.thumbnailHeight = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu thumbnailWidth
        this.thumbnailWidth = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu previewHeight
        this.previewHeight = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu normalWidth
        this.previewWidth = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu origHeight
        this.originalHeight = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu origWidth
        this.originalWidth = new TreeMap<Integer, String>();

        // Zuweisen des TreeMaps zu MediaMapping
        this.mediaToPdfMap = new HashMap<Integer, Integer>();

        while (iterator.hasNext()) {
            // Each page value is read back as a string and parsed into a new JSONObject, so it
            // must be a JSON object or its string form, otherwise a JSONException ends the
            // extraction.
            int line = Integer.parseInt((String) iterator.next());
            treeMap.put(line, new JSONObject(pageList.optString(String.valueOf(line))));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            title.put(entry.getKey(), entry.getValue().optString("title"));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            ressortTitle.put(entry.getKey(), entry.getValue().optString("ressortTitle"));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            pdfUrl.put(entry.getKey(), entry.getValue().optString("pdfUrl"));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            // Width and height maps store "0" when the key is absent.
            pdfHeight.put(entry.getKey(), String.valueOf(entry.getValue().optString("pdfHeight", "0")));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            pdfWidth.put(entry.getKey(), String.valueOf(entry.getValue().optString("pdfWidth", "0")));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            isPanorama.put(entry.getKey(), String.valueOf(entry.getValue().optString("isPanorama")));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            // A non-empty scaledThumbUrl wins; when it is absent or empty the plain thumbUrl is
            // used, which may itself be empty.
            if ("".equals(entry.getValue().optString("scaledThumbUrl"))) {
                thumbUrl.put(entry.getKey(), entry.getValue().optString("thumbUrl"));
            } else {
                thumbUrl.put(entry.getKey(), entry.getValue().optString("scaledThumbUrl"));
            }
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            previewUrl.put(entry.getKey(), entry.getValue().optString("previewUrl"));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            originalUrl.put(entry.getKey(), entry.getValue().optString("originalUrl"));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            thumbnailHeight.put(entry.getKey(), String.valueOf(entry.getValue().optString("thumbnailHeight", "0")));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            thumbnailWidth.put(entry.getKey(), String.valueOf(entry.getValue().optString("thumbnailWidth", "0")));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            previewHeight.put(entry.getKey(), String.valueOf(entry.getValue().optString("normalHeight", "0")));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            previewWidth.put(entry.getKey(), String.valueOf(entry.getValue().optString("normalWidth", "0")));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            originalHeight.put(entry.getKey(), String.valueOf(entry.getValue().optString("originalHeight", "0")));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            originalWidth.put(entry.getKey(), String.valueOf(entry.getValue().optString("originalWidth", "0")));
        }

        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            // A missing or non-numeric "id" makes Integer.valueOf throw NumberFormatException. For
            // duplicate ids the later, higher page key overwrites the earlier one.
            mediaToPdfMap.put(Integer.valueOf(entry.getValue().optString("id")), entry.getKey());
        }

        return treeMap;
    }

    /**
     * @param iterator
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
    private Map extractRessortValues(Iterator<String> iterator) throws JSONException {
        // Same pattern as the page list: keys are parsed as integers and values reparsed as JSON
        // objects from ressortIndex.
        Map<Integer, JSONObject> treeMap = new TreeMap<Integer, JSONObject>();
        while (iterator.hasNext()) {
            int line = Integer.parseInt(iterator.next().toString());
            treeMap.put(line, new JSONObject(ressortIndex.optString(String.valueOf(line))));
        }

        TreeMap<Integer, String> map = new TreeMap<Integer, String>();
        for (Map.Entry<Integer, JSONObject> entry : treeMap.entrySet()) {
            // get throws JSONException if a ressort entry has no "name", which aborts the whole
            // fill.
            map.put(entry.getKey(), entry.getValue().get("name").toString());
        }

        return map;
    }

    @Override
    public String toString() {
        // Parts are joined without separators between them.
        String str = "";
        str += "title " + title;
        str += "date: " + date;
        str += "issueName: " + issueName;
        str += "isPanorama " + isPanorama;
        str += "thumbNailUrl " + thumbUrl;
        str += "pdfUrl " + pdfUrl;

        return str;
    }

    /**
     * @param pdfNumber
     * @return
     */
    public int getEpaperPage(int pdfNumber) {
        // Counts panorama pages from key 0 through pdfNumber inclusive and adds that count. With
        // isPanorama {1:"false", 2:"true", 3:"false"} and pdfNumber 3, toAdd is 1 and the result
        // is 4. Missing keys give null, which never equals "true". Needs a prior fill, since
        // isPanorama is null until then.
        int toAdd = 0;
        for (int i = 0; i <= pdfNumber; i++) {
            if ("true".equals(isPanorama.get(i))) {
                toAdd++;
            }
        }
        return pdfNumber + toAdd;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(String date) {
        // The next fillWithJsonData overwrites this value.
        this.date = date;
    }

    /**
     * @return the pageListIndex
     */
    public int getPageListIndex() {
        // Number of page keys read by the last fill; EpaperController uses it as the last page
        // number.
        return pageListIndex;
    }

    /**
     * @return the ressortIndexMap
     */
    public TreeMap<Integer, String> getRessortIndexMap() {
        // Returns the stored map itself, so a caller's changes alter this object's data.
        return ressortIndexMap;
    }

    /**
     * @return the title
     */
    public TreeMap<Integer, String> getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(TreeMap<Integer, String> title) {
        // The next fillWithJsonData replaces this map with a newly built one.
        this.title = title;
    }

    /**
     * @return the ressortTitle
     */
    public TreeMap<Integer, String> getRessortTitle() {
        return ressortTitle;
    }

    /**
     * @return the pdfUrl
     */
    public TreeMap<Integer, String> getPdfUrl() {
        return pdfUrl;
    }

    /**
     * @return the pdfHeight
     */
    public TreeMap<Integer, String> getPdfHeight() {
        return pdfHeight;
    }

    /**
     * @return the pdfWidth
     */
    public TreeMap<Integer, String> getPdfWidth() {
        return pdfWidth;
    }

    /**
     * @return the isPanorama
     */
    public TreeMap<Integer, String> getIsPanorama() {
        return isPanorama;
    }

    /**
     * @return the thumbUrl
     */
    public TreeMap<Integer, String> getThumbUrl() {
        return thumbUrl;
    }

    /**
     * @return the mediaToPdfMap
     */
    public HashMap<Integer, Integer> getMediaToPdfMap() {
        // Keys are media ids and values are page keys; null before the first fill.
        return mediaToPdfMap;
    }

    /**
     * @return the edition
     */
    public String getEdition() {
        return edition;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the pageContentChanged
     */
    public String getPageContentChanged() {
        return pageContentChanged;
    }
}
