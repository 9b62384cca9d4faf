/*
 * Fetches a JSON document from a URL through HttpRequest (GET when the parameter map is null, POST
 * otherwise) and turns each entry of its "data" array into a Layer that is added to the given
 * container's layer list. All of this runs synchronously inside the constructor: it rejects a null
 * context or container, stores the response in allObjects, then builds the layers. Load and parse
 * failures are logged and not rethrown, so the container keeps whatever layers were added before
 * the failure.
 */
package de.pelsavia.framework.utility.web.webservice;

import android.content.Context;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.ereader.ui.InteractiveLayerContainer;
import de.pelsavia.framework.module.ereader.ui.Layer;
import de.pelsavia.framework.utility.BasicClass;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceLayer extends BasicClass {

    /**
     * The full response object, or null when the request or parsing failed.
     */
    private JSONObject allObjects = null;
    /**
     * Entries of the "data" array in their original order; filled by extractData before any layer
     * is built.
     */
    private ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();

    public WebServiceLayer(String tmpUrl, Context tmpContext, Map<String, String> postParaList,
                           final InteractiveLayerContainer interactiveLayerContainer) throws IllegalArgumentException {

        // Checked before any network access, so a bad argument costs no request.
        if (tmpContext == null || interactiveLayerContainer == null) {
            throw new IllegalArgumentException();
        }

        try {
            // getJson already catches its own errors and returns null, which the check below
            // handles.
            setAllObjects(loadingJSON(tmpUrl, postParaList));
        } catch (JSONException e) {
            getLogger().error(e);
        } catch (Exception e) {
            getLogger().error(e);
        }

        if (getAllObjects() == null) {
            getLogger().error("getAllObjects war null");
        } else {

            JSONArray jsonArray = null;
            try {
                // getJSONArray throws if "data" is missing or not an array; this is caught and
                // leaves jsonArray null.
                jsonArray = getAllObjects().getJSONArray("data");
            } catch (Exception e) {
                getLogger().error(e);
            }

            if (jsonArray == null) {
                getLogger().error("jsonArray war null");
            } else {
                try {
                    extractData(tmpContext, interactiveLayerContainer, jsonArray);
                } catch (Exception e) {
                    // Anything other than the number and JSON errors that extractData catches
                    // itself, such as a ClassCastException, ends here.
                    getLogger().panic(e);
                }

            }
        }
    }



    /**
     * Loading all data from api.
     */
    private JSONObject loadingJSON(String url, Map<String, String> postParaList) throws Exception {

        Logger.getLogger(this).info(url);
        return new HttpRequest().getJson(url, postParaList);
    }

    /**
     * Extract data from json array and create layers from it.
     */
    private void extractData(Context tmpContext, InteractiveLayerContainer interactiveLayerContainer,
                             JSONArray jsonArray) {

        if (jsonArray != null) {

            try {
                // Every entry is copied first, so a single non-object entry throws JSONException
                // and no layer is built at all.
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObjects.add(jsonArray.getJSONObject(i));
                }
                for (JSONObject elem : jsonObjects) {

                    // Generate layerobjects and set their size.
                    Layer myLayer = new Layer(tmpContext);
                    // Going through toString lets both 2 and "2" parse; a missing key makes get
                    // throw JSONException, which ends the whole loop.
                    myLayer.setDisplayMode(Integer.parseInt(elem.get("displayMode").toString()));
                    myLayer.setUrlContent(elem.get("url").toString());

                    // The cast needs "icons" to be a JSON array; a missing key throws in get
                    // before the null check is reached.
                    JSONArray iconArrayList = (JSONArray) elem.get("icons");
                    ArrayList<String> arrayList = new ArrayList<String>();
                    if (iconArrayList != null) {
                        int len = iconArrayList.length();
                        for (int i = 0; i < len; i++) {
                            arrayList.add(iconArrayList.get(i).toString());
                        }
                    }
                    myLayer.setUrlIcons(arrayList);

                    String JSONcoordinates = elem.get("coordinates").toString();
                    // The first and last characters are dropped and the rest is split at commas;
                    // only pieces starting with "{" or ending with "}" are kept, minus that brace.
                    // For example the text [{10,20},{30,40}] gives the pieces {10, 20}, {30, 40}
                    // and the values 10, 20, 30, 40.
                    JSONcoordinates = JSONcoordinates.substring(1, JSONcoordinates.length() - 1);
                    String[] JSONcoordinatesSeperated = JSONcoordinates.split(",");
                    ArrayList<String> JSONcoordinateValues = new ArrayList<String>();
                    for (int i = 0; i < JSONcoordinatesSeperated.length; i++) {
                        if (JSONcoordinatesSeperated[i].toString().startsWith("{")) {
                            JSONcoordinateValues.add(JSONcoordinatesSeperated[i].substring(1, JSONcoordinatesSeperated[i].length()));
                        }
                        if (JSONcoordinatesSeperated[i].toString().endsWith("}")) {
                            JSONcoordinateValues.add(JSONcoordinatesSeperated[i].substring(0, JSONcoordinatesSeperated[i].length() - 1));
                        }

                    }
                    // The first four values become x, y, width and height in that order; extra
                    // values are ignored, and missing ones leave those fields unset.
                    for (int i = 0; i < JSONcoordinateValues.size(); i++) {
                        if (i == 0) {
                            myLayer.setXpos(Integer.parseInt(JSONcoordinateValues.get(i)));
                        }
                        if (i == 1) {
                            myLayer.setYpos(Integer.parseInt(JSONcoordinateValues.get(i)));
                        }
                        if (i == 2) {
                            myLayer.setWidth(Integer.parseInt(JSONcoordinateValues.get(i)));
                        }
                        if (i == 3) {
                            myLayer.setHeight(Integer.parseInt(JSONcoordinateValues.get(i)));
                        }
                    }

                    // Called only after all four coordinates are set, so the rectangle uses the
                    // final values.
                    myLayer.generateRectF();

                    // Each layer is added as soon as it is complete, so an error in a later
                    // element keeps the layers before it.
                    interactiveLayerContainer.getMyLayers().add(myLayer);

                }
            } catch (NumberFormatException e) {
                getLogger().error(e);
            } catch (JSONException e) {
                getLogger().error(e);
            }
        }

    }

    public JSONObject getAllObjects() {
        return allObjects;
    }

    public void setAllObjects(JSONObject allObjects) {
        this.allObjects = allObjects;
    }
}
