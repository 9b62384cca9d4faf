/*
 * Turns flat configuration properties into menu data: menu names parsed from keys, MenuTypes from
 * type strings, and list entries read item by item from keys of the form
 * navigation.<menu>.items.<n>.<field>. Name parsing and pairing log errors instead of throwing,
 * and missing values come back as null or empty results, so callers check results to detect bad
 * configuration.
 */
package de.pelsavia.framework.module.navigation.utils;

import android.support.annotation.NonNull;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.navigation.menu.MenuActionType;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.ListEntryAction;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.SwitchListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.TaggedCounterListEntry;
import de.pelsavia.framework.utility.device.Density;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationValueBuilder {

    @NonNull
    public List<MenuType> getTypes(String[] types){
        final List<MenuType> menuTypes=new ArrayList<>();

        if(types != null && types.length > 0) {
            Stream.of(types).forEach(s -> {
                // Null and empty strings are skipped, so the result can be shorter than the input;
                // an unrecognized string still adds a null element.
                if (s!=null && !s.isEmpty()) {
                    menuTypes.add(getMenuType(s));
                }
            });
        }

        return menuTypes;
    }

    public MenuType getMenuType(String type) {
        // a missing type falls back to the sideways menu
        if(type == null || type.isEmpty() || MenuType.menuSideways.name().equals(type)) {
            return MenuType.menuSideways;
        }else if(MenuType.menuBottom.name().equals(type)) {
            return MenuType.menuBottom;
        }else if(MenuType.overflow.name().equals(type)) {
            return MenuType.overflow;
        }
        // Reached for any non-empty string other than the three names, case included; for example
        // "MenuBottom" returns null.
        return null;
    }

    public MenuActionType getMenuActionType(String type) {
        if(type != null && !type.isEmpty()) {
            if(MenuActionType.WebView.name().equals(type)){
                return MenuActionType.WebView;
            }
            else if(MenuActionType.NativeView.name().equals(type)){
                return MenuActionType.NativeView;
            }
            else if(MenuActionType.WebViewJavascript.name().equals(type)){
                return MenuActionType.WebViewJavascript;
            }
        }
        // Only exact-case names match; null, empty or unknown input yields null, which then
        // becomes the entry action's type.
        return null;
    }

    public Object build(final int counter, final String menuName, final MenuType mt, IPresenter presenter){
        BaseListEntry entry=null;
        if(menuName != null) {
            final FcmsProperties props=FcmsProperties.getInstance();
            // With menuName "main" and counter 2, the key is "navigation.main.items.2.type".
            final String entryType=props.getString("navigation."+menuName+".items."+counter+".type");

            // A missing type means there is no item at this position; returning null ends the
            // caller's numbering loop.
            if(entryType!=null && !("null".equalsIgnoreCase(entryType)) && !(entryType.isEmpty()))
            {
                // Unrecognized type names keep this plain BaseListEntry.
                entry=new BaseListEntry(presenter);
                if("BaseListEntry".equalsIgnoreCase(entryType))
                {
                    entry=new BaseListEntry(presenter);
                }else if("ProgressListEntry".equalsIgnoreCase(entryType)) {
                    entry=new ProgressListEntry(presenter);
                }else if("SwitchListEntry".equalsIgnoreCase(entryType)) {
                    entry=new SwitchListEntry(presenter);
                }else if("TaggedCounterListEntry".equalsIgnoreCase(entryType)) {
                    entry=new TaggedCounterListEntry(presenter);
                }
                setBaseListEntryValues(props, entry, menuName, mt, counter);
            }
        }
        return entry;
    }

    private void setBaseListEntryValues(final FcmsProperties props, BaseListEntry entry, final String menuName, final MenuType mt, int counter) {
        entry.setType(mt);
        entry.setPosition(counter);
        // Icon keys include the device density, e.g.
        // navigation.main.items.2.icons.<density>.normal, and the next line reads the highlight
        // variant for the active icon.
        entry.setIconUrl(props.getString("navigation."+menuName+".items."+counter+".icons."+ Density.getInstance().getDensityOfDevice()+".normal"));
        entry.setIconUrlActive(props.getString("navigation."+menuName+".items."+counter+".icons."+ Density.getInstance().getDensityOfDevice()+".highlight"));
        entry.setTitle(props.getString("navigation."+menuName+".items."+counter+".title"));
        entry.setId(props.getString("navigation."+menuName+".items."+counter+".id"));

        final MenuActionType actionType=getMenuActionType(props.getString("navigation."+menuName+".items."+counter+".action.type"));
        // The action type may be null if the configured type is unknown; the value is stored as
        // read.
        entry.setAction(new ListEntryAction(actionType, props.getString("navigation."+menuName+".items."+counter+".action.value")));
    }

    @NonNull
    public List<String> getMenuNames(String[] menus){
        final List<String> menuNames=new ArrayList<>();

        try {
            if (menus != null) {
                // Null names are filtered out, so the list may be shorter than the input.
                Stream.of(menus).filter( (name) -> name!=null ).forEach( (name) ->
                    menuNames.add(parseStringName(name))
                );
            }
        }catch (final Exception e){
            Logger.getLogger(this).error(e);
        }

        return menuNames;
    }

    private String parseStringName(String value) {
        String result="";

        try {
            // Takes the second dot-separated segment, e.g. "navigation.main" gives "main"; a value
            // with no dot throws here and "" is returned after logging.
            result = value.split("\\.")[1];
        }catch (final Exception e){
            Logger.getLogger(this).error(e);
        }
        return result;
    }

    @NonNull
    public Map<String, MenuType> unionNameAndType(List<String> names, List<MenuType> types){
        final Map<String, MenuType> result=new HashMap<>();
        try{
            // Pairs by index only when both lists have the same length; otherwise the map stays
            // empty. Pairs with a null side are skipped, and a repeated name keeps its last type.
            if(names!=null && types!=null && names.size() == types.size()){
                for(int i=0; i<names.size(); i++){
                    if(names.get(i) != null && types.get(i) != null){
                        result.put(names.get(i), types.get(i));
                    }
                }
            }
        }catch (final Exception e){
            Logger.getLogger(this).error(e);
        }
        return result;
    }
}
