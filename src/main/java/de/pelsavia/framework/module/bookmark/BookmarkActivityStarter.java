/*
 * Collects the reader's current paper id, page, a readable description and the presenter's init
 * values into a string map, then starts an activity with that map and two ResultCode values.
 */
package de.pelsavia.framework.module.bookmark;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.brochure.presenter.InitValues;
import de.pelsavia.framework.module.ereader.ui.EreaderFlipController;
import de.pelsavia.framework.utility.DateConverter;
import de.pelsavia.framework.utility.ResultCode;

import java.util.HashMap;
import java.util.Map;

public class BookmarkActivityStarter
{
    public void start(EreaderFlipController flipper)
    {
        try
        {
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("ePaperId", String.valueOf(flipper.getEcontroller().getEpaper().getId()));
            dataMap.put("page", String.valueOf(flipper.getCurrentPage()));
            // The description joins the edition, the converted date and the page label with
            // commas. For example, edition X, converted date D and label 5 give "X, D, Seite 5".
            dataMap.put("description", flipper.getEcontroller().getEpaper().getEpaperData().getEdition() + ", " + new DateConverter().convert(flipper.getEcontroller().getEpaper().getEpaperData().getDate()) + ", Seite " + flipper.getEcontroller().getEpaper().getEpaperData().getEpaperPage(flipper.getCurrentPage()));
            // The init values are rebuilt from the presenter's current values and only initPage is
            // replaced, so the serialized JSON carries the current page along with everything
            // else.
            InitValues values = new InitValues().toObject(flipper.getActivity().getEreaderPresenter().getValues());
            values.setInitPage(String.valueOf(flipper.getCurrentPage()));
            dataMap.put("initValues", values.toJsonString());
            BaseActivity.startActivity(flipper.getContext(), ResultCode.EREADER_ACTIVITY, ResultCode.BOOKMARK_ACTIVITY, dataMap);
        }
        catch(Exception e)
        {
            // Any exception, including a null anywhere in the getter chains above, is only logged,
            // and start returns without doing anything more.
            Logger.getLogger(this).panic(e);
        }
    }
}
