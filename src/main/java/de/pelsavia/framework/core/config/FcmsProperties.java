package de.pelsavia.framework.core.config;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Singleton that holds the flattened config. All values are stored as strings and parsed on each
 * read.
 */
public class FcmsProperties extends Properties implements PropertiesRepo {

    private static FcmsProperties instance = null;

    private FcmsProperties() {
    }

    public static FcmsProperties getInstance() {
        if (instance == null) {
            instance = new FcmsProperties();
        }
        return instance;
    }

    private Object getValue(String key) {
        Object value = null;
        // A null or empty key logs an error and yields null.
        if (key != null && !key.isEmpty()) {
            value = this.getProperty(key);
        } else {
            Logger.getLogger(FcmsProperties.class).error("Der Key " + key + " ist null oder leer");
        }
        return value;
    }


    @Override
    public Integer getInt(String key) {
        // Returns -1 for a missing key, because null becomes the text "null", which fails to
        // parse. Non-numeric values also return -1.
        Integer i = -1;
        try {
            i = Integer.parseInt(String.valueOf(getValue(key)));
        } catch (NumberFormatException e) {
            Logger.getLogger(FcmsProperties.class).error(e);
        }
        return i;
    }

    @Override
    public Boolean getBool(String key) {
        // A missing key yields false.
        return Boolean.parseBoolean(String.valueOf(getValue(key)));
    }

    @Override
    public String getString(String key) {
        // A missing key returns the text "null", not null.
        return String.valueOf(getValue(key));
    }

    /**
     * Stellt die Features in die Properties.
     *
     * @param features ist die FeatureList (in der Map).
     */
    public void setFeatures(Map<String, Object> features) {
        if (features != null && !features.isEmpty()) {
            for (Map.Entry<String, Object> feature : features.entrySet()) {
                // Values are stored with String.valueOf, so a nested map is stored as its toString
                // form.
                setProperty(feature.getKey(), String.valueOf(feature.getValue()));
            }
        }

    }

    /**
     * Übersetzt alle Einstellungen, die in der gleichen Ebene wie die Features liegen.
     * Sind Map-In-Map, so werden die Keys mit einem Punkt "." getrennt.
     *
     * @param featureList  alle Namen der Features.
     * @param data         Map, in der die Werte zu den Features gesucht werden.
     */
    public void setValues(List<String> featureList, Map<String, Object> data) {
        if (featureList != null && data != null && !featureList.isEmpty() && !data.isEmpty()) {

            for (String feature : featureList) {
                // auslesen der werte zum feature.
                Map<String, Object> values = UtilsMap.getMap(getLast(feature), data);
                if (values == null) {
                    // A non-map value is stored under the full name. Null values are skipped.
                    if (UtilsMap.getObject(feature, data) != null) {
                        setProperty(feature, String.valueOf(UtilsMap.getObject(feature, data)));
                    }
                } else {
                    // gehe alle feature values durch.
                    for (Map.Entry<String, Object> entry : values.entrySet()) {
                        if (entry.getValue() instanceof Map) {
                            // recursive step im falle von weiteren SubSettings.
                            List<String> list = new ArrayList<>();
                            Map<String, Object> extraDataMap = new HashMap<>();
                            extraDataMap.put(entry.getKey(), (Map<String, Object>) entry.getValue());
                            // erzeuge pseudo-featureListe.
                            list.add(feature + "." + entry.getKey());
                            setValues(list, extraDataMap);
                        } else {
                            setProperty(feature + "." + entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Liefert den letzten Teil eines mit Punkten getrennten Namens z.B.:
     * in         a.b.c
     * out        c
     * @param feature Zu untersuchende String.
     * @return letzter Teil des Namens, bei null ein leerer String.
     */
    public String getLast(String feature) {
        // Example: "a.b.c" gives "c", "abc" gives "abc", and "a." gives "".
        return feature == null ? "" : feature.contains(".") ? feature.substring(feature.lastIndexOf(".") + 1) : feature;
    }

    /**
     * In der gleichen Ebene, wie die Features, befinden sich Einstellungen.
     *
     * @param featureList Alle Namen der Features auf einer Ebene.
     * @param data        In dieser Map befinden sich die FeatureList und die Werte.
     */
    public void setCommonValues(List<String> featureList, Map<String, Object> data) {
        if (featureList != null && data != null) {
            List<String> mainValues = new ArrayList<>();
            // gehe das nächte Leveltief(e Ebene) durch und ignoriere Features.
            for (Map.Entry<String, Object> feature : data.entrySet()) {
                // Keys that are neither feature names nor "features" (case-insensitive) are
                // treated as top-level settings and flattened through setValues.
                if (!featureList.contains(feature.getKey())) {
                    if (!"features".equalsIgnoreCase(feature.getKey())) {
                        mainValues.add(feature.getKey());
                    }
                }
            }

            // übernimm die allgemeinen Werte in die Properties.
            setValues(mainValues, data);
        }
    }


    public void printValues() {
        Set set = entrySet();
        Iterator i = set.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            Logger.getLogger(FcmsProperties.class).debug("entry.getKey(): " + me.getKey());
            Logger.getLogger(FcmsProperties.class).debug("entry.getValue(): " + me.getValue());
        }
    }
}
