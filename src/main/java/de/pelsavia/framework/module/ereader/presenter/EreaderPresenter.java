/*
 * Presenter for the e-reader view that keeps start-up values parsed from a JSON string and derives
 * the start page, related issues and e-paper id from them. Numeric strings are parsed and anything
 * else falls back to a default. checkRelatedIssueList fills the download set from the Android
 * config only when no related issues are present.
 */
package de.pelsavia.framework.module.ereader.presenter;

import android.support.annotation.Nullable;

import de.pelsavia.framework.module.brochure.presenter.InitValues;
import de.pelsavia.framework.module.ereader.EreaderMvp;
import de.pelsavia.framework.module.settings.BrochureSettingsActivity;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EreaderPresenter implements EreaderMvp.Presenter
{
    private InitValues values = new InitValues();
    private EreaderMvp.View eReaderView;

    public EreaderPresenter(EreaderMvp.View ereaderView)
    {
        eReaderView = ereaderView;
    }

    @Override
    public void saveInitValues(@Nullable String values)
    {
        // Replaces the whole InitValues object, so values from an earlier call are not merged in.
        this.values = new InitValues().toObject(values);
    }

    @Override
    public Integer getInitPage()
    {
        // Example: "12" gives page 12, while "abc" gives page 1.
        return StringUtilities.isStringNumeric(values.getInitPage()) ? Integer.parseInt(values.getInitPage()) : 1;
    }

    @Override
    public List<String> getRelatedIssues()
    {
        return values.getRelatedIssues();
    }

    @Override
    public int getEpaperId()
    {
        // A non-numeric id gives 0.
        return StringUtilities.isStringNumeric(values.getePaperId()) ? Integer.parseInt(values.getePaperId()) : 0;
    }

    @Override
    public String getValues()
    {
        return values.toJsonString();
    }

    @Override
    public void checkRelatedIssueList()
    {
        if (values.getRelatedIssues().isEmpty())
        {
            // The config is read from a data object holding editionId and relatedIssueIds; the
            // subscription check decides whether those ids get queued for download.
            Map<String, Object> configMap = new Json().decode(values.getAndroidConfigString());
            Integer editionId = UtilsMap.getInt("data", "editionId", configMap);
            if (BrochureSettingsActivity.isBrochureSubscribed(editionId))
            {
                // Assumes relatedIssueIds decodes to a Json.ArrayMap. Any other type throws
                // ClassCastException; an issue without brochures has none.
                Json.ArrayMap list = (Json.ArrayMap) UtilsMap.getObject("data", "relatedIssueIds", configMap);
                List<String> relIssues = UtilsMap.getMapValuesAsList(list);
                if (relIssues != null) {
                    // The HashSet drops duplicate issue ids; a null list leaves the download set
                    // as it was.
                    values.setIssuesToDownload(new HashSet<>(relIssues));
                }
            }
        }
    }
}
