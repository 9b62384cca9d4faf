package de.pelsavia.framework.utility;

import android.support.annotation.Nullable;

import de.pelsavia.framework.core.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilsMap {

    /**
     * Sucht nach einem String/Object in der Map & ihren Subobjekten
     *
     * @param pathAndMap ["params-Name","Subobject-Name",...,Map]
     * @return true, wenn da
     */
    public static boolean hasParam(Object... pathAndMap) {
        // Also false when the stored value itself is null or a path step is not a String.
        return getObject(pathAndMap) != null;
    }

    /**
     * Setze ein Object in die Map und ihre Subobjekte
     *
     * @param arrayWithParamsAndObject ["path1","path2",....,"pathN", Object, Map]
     */
    public static void setParam(Object... arrayWithParamsAndObject) {
        // Hier wird ["path1","path2", ...,"pathN", Object, Map] übergeben

        if (arrayWithParamsAndObject == null) {
            Logger.getLogger(UtilsMap.class).error("Fehler in setParam: params -> " + arrayWithParamsAndObject);
        } else if (arrayWithParamsAndObject.length >= 3) {

            try {

                ArrayList<String> path = new ArrayList<>();
                // füge alle Objekte, bis auf die letzten zwei, in eine ArrayList<String> ein

                Object[] choosenObjects = Arrays.copyOfRange(arrayWithParamsAndObject, 0, arrayWithParamsAndObject.length - 2);
                for (Object object : choosenObjects) {
                    if (object != null) {
                        // Steps go through String.valueOf, so ("a",0,"x",map) stores under "a"
                        // then "0". A null step stops without storing or logging.
                        path.add(String.valueOf(object));
                    } else return;

                }


                // Objekt zum Speichern ()-2, da zuletzt eine Map übergeben wird
                Object objectToStore = arrayWithParamsAndObject[arrayWithParamsAndObject.length - 2];
                // Map, in welches das Objekt gespeichert werden soll
                Map<String, Object> mapToStore = (Map<String, Object>) arrayWithParamsAndObject[arrayWithParamsAndObject.length - 1];
                // A null map is ignored. A last argument that is not a Map throws
                // ClassCastException, which is logged.
                if (mapToStore != null) {
                    // speichere das Objekt rekursiv in die Map
                    setValue(path, mapToStore, objectToStore);
                }
            } catch (ClassCastException e) {
                Logger.getLogger(UtilsMap.class).error(e);
            }
        }

    }

    /**
     * Speichert das Objekt rekursiv entlang des Pfades in der Map; fehlende Zwischenmaps werden angelegt
     */
    private static void setValue(ArrayList<String> path, Map<String, Object> mapToStoreIn, Object objectToStore) {

        // The path list is consumed: one step is removed per level.
        if (path.size() == 1) {
            mapToStoreIn.put(path.get(0), objectToStore);
        } else {

            String pathObject = path.get(0);
            path.remove(0);
            // in einer ArrayMap sind nur numerische Keys erlaubt
            if (mapToStoreIn.get(pathObject) instanceof Json.ArrayMap && !StringUtilities.isStringNumeric(path.get(0))) {
                Logger.getLogger(UtilsMap.class).error("nur Keys, welche Zahlen sind, sind in einer ArrayMap erlaubt: " + pathObject);
            } else if (mapToStoreIn.get(pathObject) instanceof Map) {
                // solange die Liste noch Werte enthält, führe die Operationen rekursiv aus
                setValue(path, (Map) mapToStoreIn.get(pathObject), objectToStore);
            } else {
                // lege für den Pfadschritt eine neue ObjectMap an
                Map<String, Object> newMap = new Json().new ObjectMap<String, Object>();
                mapToStoreIn.put(pathObject, newMap);
                setValue(path, newMap, objectToStore);
            }
        }

    }

    /**
     * Versucht an ein String-Objekt in der Map & ihren Subobjekten zu kommen
     *
     * @param params Params um an das String-Objekt in der Map zu kommen
     */
    public static
    @Nullable
    String getString(Object... params) {
        try {
            // The typed getters never convert: a stored Long yields null from getInt and logs a
            // cast error.
            return ((String) getObject(params));
        } catch (ClassCastException e) {
            Logger.getLogger(UtilsMap.class).error(e + "Fehler beim Cast von " + getObject(params) + " in einen String");
        } catch (NullPointerException e) {
            Logger.getLogger(UtilsMap.class).error(e);
        }
        return null;
    }

    /**
     * Versucht an ein Integer-Objekt in der Map & ihren Subobjekten zu kommen
     *
     * @param params Params um an das Integer-Objekt in der Map zu kommen
     */
    public static
    @Nullable
    Integer getInt(Object... params) {
        try {
            return ((Integer) getObject(params));
        } catch (ClassCastException e) {
            Logger.getLogger(UtilsMap.class).error(e + "Fehler beim Cast von " + getObject(params) + " in einen Integer");
        } catch (NullPointerException e) {
            Logger.getLogger(UtilsMap.class).error(e);
        }
        return null;
    }

    /**
     * Versucht an ein Double-Objekt in der Map & ihren Subobjekten zu kommen
     *
     * @param params Params um an das Double-Objekt in der Map zu kommen
     */
    public static
    @Nullable
    Double getDouble(Object... params) {
        try {
            return ((Double) getObject(params));
        } catch (ClassCastException e) {
            Logger.getLogger(UtilsMap.class).error(e + "Fehler beim Cast von " + getObject(params) + " in einen Double");
        } catch (NullPointerException e) {
            Logger.getLogger(UtilsMap.class).error(e);
        }
        return null;
    }

    /**
     * Versucht ein boolean-Objekt in der Map & ihren Subobjekten zu finden
     *
     * @param params Params um an das boolean-Objekt in der Map zu kommen
     */
    public static
    @Nullable
    Boolean getBoolean(Object... params) {
        try {
            return ((Boolean) getObject(params));
        } catch (ClassCastException e) {
            Logger.getLogger(UtilsMap.class).error(e + "Fehler beim Cast von " + getObject(params) + " in einen Boolean");
        } catch (NullPointerException e) {
            Logger.getLogger(UtilsMap.class).error(e);
        }
        return null;
    }

    /**
     * Versucht an ein Map-Objekt innerhalb der Map & ihren Subobjekten zu kommen
     *
     * @param params Params um an das Map-Objekt in der Map zu kommen
     */
    public static
    @Nullable
    Map getMap(Object... params) {
        try {
            return ((Map) getObject(params));
        } catch (ClassCastException e) {
            Logger.getLogger(UtilsMap.class).error(e + "Fehler beim Cast von " + getObject(params) + " in eine Map");
        } catch (NullPointerException e) {
            Logger.getLogger(UtilsMap.class).error(e);
        }
        return null;
    }

    /**
     * Versucht an ein Objekt innerhalb der Map & ihren Subobjekten zu kommen
     *
     * @param params Params um an das Objekt in der Map zu kommen
     */
    public static
    @Nullable
    Object getObject(Object... params) {
        Object object = null;
        // mind 2 Parameter -> "path (1,...,N-1)", "Map"
        if (params == null || params.length < 2) {
            Logger.getLogger(UtilsMap.class).error("Fehler in getObject: pathAndMap -> " + params);
        } else {

            try {

                ArrayList<String> path = new ArrayList<>();

                // füge alle Objekte, bis auf das letzte, in eine ArrayList<String> ein
                Object[] choosenObjects = Arrays.copyOfRange(params, 0, params.length - 1);
                for (Object pathStep : choosenObjects) {
                    if (pathStep != null) {
                        // Unlike setParam, steps must already be Strings. A number here throws
                        // ClassCastException, which is logged, and the result is null.
                        path.add((String) pathStep);
                    } else return object;

                }


                // suche solange nach dem Objekt in der Map
                Map<String, Object> values = (Map<String, Object>) params[params.length - 1];
                if (values != null)
                    object = getValue(path, values);
            } catch (ClassCastException e) {
                Logger.getLogger(UtilsMap.class).error(e);
            }

        }
        return object;
    }

    /**
     * Liest den Wert am Ende des Pfades rekursiv aus der Map
     *
     * @param path   e.g ["test","key"]
     * @param values Map, in der gesucht wird
     */
    private static
    @Nullable
    Object getValue(ArrayList<String> path, Map<String, Object> values) {
        Object result = null;
        // Returns null when any intermediate step is absent or not a Map.
        if (path.size() == 1) {
            result = values.get(path.get(0));
        } else {
            String pathObject = path.get(0);
            path.remove(0);
            if (values.containsKey(pathObject) && values.get(pathObject) instanceof Map) {
                result = getValue(path, (Map<String, Object>) values.get(pathObject));
            }
        }
        return result;
    }

    /**
     * @return Values List of the Map or Null if the map is null
     */
    public static
    @Nullable
    List getMapValuesAsList(Map<?, ?> map) {
        return (map == null) ? null : new ArrayList(map.values());
    }

    /**
     * @return Key List of the Map or Null if the map is null
     */
    public static
    @Nullable
    List getMapKeysAsList(Map<?, ?> mMap) {
        return (mMap == null) ? null : new ArrayList(mMap.keySet());
    }

    /**
     * @return copy of the map or the map
     */
    public static
    @Nullable
    Map getMapCopy(Map map) {
        // For an empty map the same instance is returned, so changes to the result reach the
        // caller's map.
        return (map == null || map.isEmpty()) ? map : new HashMap<>(map);
    }

}
