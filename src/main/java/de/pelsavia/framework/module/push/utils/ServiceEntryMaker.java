/*
 * Turns a fetched push-settings model into preference entries. build reads the "services" and
 * "trees" collections under "data". getValues turns each collection into PushService or
 * PushServiceTree objects, highest sort value first. integrateIntoLayout adds one entry per object
 * to the given category, or to the screen when there is none. Services become checkboxes: their
 * initial tick comes from the subscription map and each toggle is reported to the presenter. Trees
 * become clickable entries that open a sub-screen carrying the tree id and label. Exceptions
 * inside build and its helpers are logged, not thrown.
 */
package de.pelsavia.framework.module.push.utils;

import android.app.Activity;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.module.push.presenter.IPushServicePresenter;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ServiceEntryMaker extends BasicClass {

    /**
     * Handed to each listener this class creates.
     */
    private IPushServicePresenter presenter = null;

    public ServiceEntryMaker(IPushServicePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Erzeugt aus dem übergebenen Modell die View-Einträge
     *
     * @param preferenceScreen           Der Einstellungsscreen
     * @param fetchServicesAndSubscriptions Das Modell mit den Push-Service- und Subscriptions-Informationen
     * @param root                       Die Root-Elemente als Darstellungsmöglichkeit
     */
    public void build(PreferenceScreen preferenceScreen, Map<String, Object> fetchServicesAndSubscriptions, @Nullable PreferenceCategory root) {
        // A null screen or model builds nothing, silently.
        if (preferenceScreen == null || fetchServicesAndSubscriptions == null)
            return;
        try {
            // Expects the model shape data -> services as a Json.ArrayMap; any other type throws
            // ClassCastException, which is logged below.
            Json.ArrayMap services = (Json.ArrayMap) UtilsMap.getObject("data", "services", fetchServicesAndSubscriptions);
            if (services == null) {
                getLogger().error("Konnte keinen Push-Service-Liste erstellen");
            } else {
                // Services are added before trees, so in the target group the tree entries come
                // after the service checkboxes.
                List<PushService> serviceList = getValues(services, false);
                // The subscription map comes from the same model and decides which checkboxes
                // start ticked.
                integrateIntoLayout(serviceList, preferenceScreen, root,
                        getSubscriptionsMap(fetchServicesAndSubscriptions, serviceList));

                // TREES
                Json.ArrayMap trees = (Json.ArrayMap) UtilsMap.getObject("data", "trees", fetchServicesAndSubscriptions);
                // Trees get no subscription map because tree entries carry no checked state; if
                // "trees" is absent, getValues throws, the error is logged, and the service
                // entries already added stay.
                integrateIntoLayout(getValues(trees, true), preferenceScreen, root, null);
            }
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    /**
     * Fügt die Push-Services auf der Activity-Ansicht ein.
     *
     * @param servicesList            Die Liste mit den Push-Services
     * @param preferenceScreen        Der Einstellungsscreen
     * @param root                    Die Root-Elemente als Darstellungsmöglichkeit
     * @param idToObjectIdMap         Die Abonnement-Einstellungen
     */
    private void integrateIntoLayout(List<PushService> servicesList, PreferenceScreen preferenceScreen, @Nullable PreferenceCategory root, Map<Integer, Integer> idToObjectIdMap) {
        // A null or empty list adds nothing.
        if (servicesList == null || servicesList.isEmpty())
            return;
        // One helper is shared by all entries to colour their summaries.
        final UiHelperClass uiHelperClass = new UiHelperClass();
        try {
            Stream.of(servicesList).forEach((ps) -> {
                // PushServiceTree objects sit in the same list as plain services; the runtime type
                // alone picks clickable entry versus checkbox.
                if(ps instanceof PushServiceTree) {
                    PushServiceTree t = (PushServiceTree)ps;
                    Preference tree = new Preference(preferenceScreen.getContext());
                    tree.setTitle(t.getLabel());
                    // Clicking a tree opens the sub-screen for that tree.
                    tree.setOnPreferenceClickListener(new ServiceOnCheckListener(t, presenter));
                    addPreference(tree, root, preferenceScreen);
                } else {
                    CheckBoxPreference pushServiceSwitch = new CheckBoxPreference(preferenceScreen.getContext());
                    // Replaces the default checkbox widget with the app's own layout resource.
                    pushServiceSwitch.setWidgetLayoutResource(R.layout.preference_switch_layout);
                    pushServiceSwitch.setTitle(ps.getName());
                    pushServiceSwitch.setSummary(ps.getDescription());
                    uiHelperClass.setColorOnPreferenceSummary(pushServiceSwitch, uiHelperClass.getColor(preferenceScreen.getContext(), R.color.settings_auto_download_summary_text_color));
                    // The tick is looked up by this service's id among the map's values
                    // (subscribed object ids), not its keys.
                    pushServiceSwitch.setChecked(getInitState(ps.getId(), idToObjectIdMap));
                    // The listener is bound to this service's id, which is reported to the
                    // presenter on each toggle.
                    pushServiceSwitch.setOnPreferenceChangeListener(new ServiceCheckBoxOnChangeListener(ps.getId(), presenter));
                    addPreference(pushServiceSwitch, root, preferenceScreen);
                }
            });
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    private void addPreference(Preference prefToAdd, PreferenceCategory root, PreferenceScreen preferenceScreen) {
        // Without a category, entries go directly onto the screen.
        if (root == null)
            preferenceScreen.addPreference(prefToAdd);
        else
            root.addPreference(prefToAdd);
    }

    private boolean getInitState(int id, Map<Integer, Integer> idToObjectIdMap) {
        // True only for a non-null map holding id as a value; for a map {7 -> 12}, service 12
        // starts ticked and service 7 does not.
        return !(idToObjectIdMap == null) && UtilsMap.getMapValuesAsList(idToObjectIdMap).contains(id);
    }

    /**
     * Ermittelt die Werte der verschieden Pushservices-Elementarten, absteigend nach Sortierung.
     *
     * @param servicesOrTrees         Das Modell mit den Push-Service- oder Push-Service-Tree-Informationen
     * @param isTree                  Flag, ob es sich bei dem Input um Tree-Elemente handelt
     * @return                        Die Liste an AST-Services
     */
    @NonNull
    private List<PushService> getValues(Json.ArrayMap<String, Object> servicesOrTrees, boolean isTree) {
        Iterator<Map.Entry<String, Object>> it = servicesOrTrees.entrySet().iterator();
        // The reversed comparator orders keys descending: sorts "3", "10" and "1" come out as 10,
        // 3, 1. Two entries with equal sort share a key, so the later one replaces the earlier.
        TreeMap<Integer, PushService> treeMap = new TreeMap<>(Collections.reverseOrder());
        while (it.hasNext()) {
            try {
                // A value that is not an ObjectMap, or a sort that is not numeric, throws here or
                // at parseInt; the error is logged, that entry is skipped, and the loop goes on.
                Json.ObjectMap entry = (Json.ObjectMap) it.next().getValue();
                if(isTree) {
                    PushServiceTree service = new PushServiceTree();
                    service.setId(UtilsMap.getInt("data", "id", entry));
                    service.setLabel(UtilsMap.getString("data", "label", entry));
                    service.setSort(UtilsMap.getString("data", "sort", entry));
                    treeMap.put(Integer.parseInt(service.getSort()), service);
                } else {
                    PushService service = new PushService();
                    service.setId(UtilsMap.getInt("data", "id", entry));
                    service.setName(UtilsMap.getString("data", "name", entry));
                    service.setDescription(UtilsMap.getString("data", "description", entry));
                    service.setSort(UtilsMap.getString("data", "sort", entry));
                    treeMap.put(Integer.parseInt(service.getSort()), service);
                }
            } catch (Exception e) {
                getLogger().error(e);
            }
        }
        // Values are returned in the map's descending key order.
        return UtilsMap.getMapValuesAsList(treeMap);
    }

    /**
     * Übersetzt die Informationen in Form eines Modells zu einer Abbildung ID -> Objekt-ID.
     * Die Objekt-ID stellt die ID des AST eines Push-Services dar. Mit dieser Abbildung lässt
     * sich bei der Darstellung der Push-Services ermitteln, welche diese bereits abonniert hat
     * und/oder welche nicht abonniert sind
     *
     * @param fetchServicesAndSubscriptions  Das Modell mit den Push-Service- und Subscriptions-Informationen
     * @param values  Die PushService-Ast-Liste
     * @return        Die Map-Abbildung von ID auf Objekt-ID
     */
    @NonNull
    private Map<Integer, Integer> getSubscriptionsMap(Map<String, Object> fetchServicesAndSubscriptions, List<PushService> values) {
        Map<Integer, Integer> res = new HashMap<>();
        Map<String, Object> subscriptions = (Json.ArrayMap) UtilsMap.getObject("data", "subscriptions", fetchServicesAndSubscriptions);
        try {
            Stream.of(subscriptions).forEach((entry) -> {
                // Subscription entries that are not ObjectMaps are ignored.
                if(entry.getValue() instanceof Json.ObjectMap) {
                    Json.ObjectMap<String, Object> sub = (Json.ObjectMap)entry.getValue();
                    int id = UtilsMap.getInt("data", "id", sub);
                    String objectId = UtilsMap.getString("data", "objectId", sub);
                    // Maps subscription id to its parsed objectId, and a repeated id overwrites
                    // the earlier one. A non-numeric objectId throws, which ends the loop; the
                    // partial map is still returned.
                    res.put(id, Integer.parseInt(objectId));
                }
            });
        } catch (Exception e) {
            getLogger().error(e);
        }
        return res;
    }

    /**
     * Opens the sub-screen for one tree. Its presenter field is stored but not read in
     * onPreferenceClick.
     */
    private static class ServiceOnCheckListener implements Preference.OnPreferenceClickListener {
        private PushServiceTree tree;
        private IPushServicePresenter presenter;

        public ServiceOnCheckListener(PushServiceTree tree, IPushServicePresenter presenter) {
            this.tree = tree;
            this.presenter = presenter;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context c = preference.getContext();
            Map<String, String> data = new HashMap<>();
            data.put("treeId", String.valueOf(tree.getId()));
            data.put("label", tree.getLabel());
            // The preference's context is cast to Activity, so the entry must live on an activity;
            // the tree id and label travel as string extras.
            BaseActivity.startActivity(c, ResultCode.getInstance().getResultCode((Activity)c), ResultCode.PUSHSERVICE_SUB_ACTIVITY, data);
            // Returning true marks the click as handled.
            return true;
        }
    }

    /**
     * Reports a service checkbox toggle to the presenter as type "pushService" with the service id
     * as a string, and returns true so the checkbox keeps the new state.
     */
    private static class ServiceCheckBoxOnChangeListener extends BasicClass implements Preference.OnPreferenceChangeListener {
        private int id;
        private IPushServicePresenter presenter;

        public ServiceCheckBoxOnChangeListener(int id, IPushServicePresenter presenter) {
            this.id = id;
            this.presenter = presenter;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // CheckBoxPreference delivers its new state as a Boolean.
            Boolean value = (Boolean) newValue;
            presenter.enablePushService(value,"pushService", String.valueOf(id));
            return true;
        }
    }

}
