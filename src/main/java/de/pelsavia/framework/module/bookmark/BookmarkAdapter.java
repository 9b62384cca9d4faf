/*
 * Backs a list of bookmarks with rows that can be toggled into a checked state and whose
 * description opens the bookmark. Each Bookmark keeps its own inflated row, so getView inflates it
 * once and afterwards returns the stored view, rebinding both click listeners on every call.
 * Toggling a row flips two child views, swaps the background, moves a shared count of checked rows
 * and asks the activity to adjust its header. clearCheckedList reverses every check and resets
 * that count.
 */
package de.pelsavia.framework.module.bookmark;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<Bookmark>
{
    private BookmarkActivity bookmarkActivity = null;
    private List<Bookmark> bookmarks = null;
    /**
     * Number of rows currently checked. The row click listener raises and lowers it,
     * clearCheckedList sets it to 0, and the activity can read it through getCounter.
     */
    private int counter = 0;
    /**
     * Chooses what tapping a description does: false sends the bookmark back to the parent screen,
     * true opens it in a new reader instance.
     */
    private boolean isSettings = false;

    public BookmarkAdapter(BookmarkActivity activity, List<Bookmark> bookmarks, boolean isSettings)
    {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row creation.
        super(activity, 0, bookmarks);
        this.bookmarks = bookmarks;
        this.bookmarkActivity = activity;
        this.isSettings = isSettings;
    }

    public int getCounter()
    {
        return counter;
    }

    public List<Bookmark> getBookmarks()
    {
        return bookmarks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Bookmark bookmark = bookmarks.get(position);
        // Once a bookmark is attached, the supplied convertView is ignored and the row stored on
        // the bookmark is returned instead, so a bookmark's row is inflated only on its first
        // request.
        if(!bookmark.isAttached())
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bookmark_element_entry, parent, false);
            TextView des = (TextView) convertView.findViewById(R.id.boobkmark_element_desc);
            des.setText(bookmark.getDescription());
            bookmark.setRoot((ViewGroup)convertView);
            bookmark.setIsAttached(true);
        }

        // Listeners are set again on every call, replacing earlier ones on the same views, so they
        // always refer to the bookmark at this position.
        setOnClickListener(bookmark);
        setDescriptionClickListener(bookmark);
        return bookmark.getRoot();
    }

    private void setDescriptionClickListener(final Bookmark bookmark)
    {
        if(bookmark == null)
        {
            getLogger().panic("Konnte keinen Listener setzen da, bookmark -> " + bookmark);
        }
        else
        {
            RelativeLayout desc = (RelativeLayout) bookmark.getRoot().findViewById(R.id.boobkmark_element_description_wrapper);
            desc.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(!isSettings)
                    {
                        bookmarkActivity.goBackToParent(bookmark);
                    }
                    else
                    {
                        bookmarkActivity.openInNewEreaderInstance(bookmark);
                    }
                }
            });
        }
    }

    private void setOnClickListener(final Bookmark bookmark)
    {
        if(bookmark == null)
        {
            getLogger().panic("Konnte keinen Listener setzen da, das Element null ist");
        }
        else
        {
            final RelativeLayout elem = (RelativeLayout) bookmark.getRoot().findViewById(R.id.bookmark_element_content);
            final View unchecked = elem.findViewById(R.id.bookmark_element_content_elem);
            final View checked = elem.findViewById(R.id.bookmark_element_content_remove);
            elem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The visibility of the unchecked marker is the checked state. Visible means
                    // unchecked, so this click checks the row and raises the counter; otherwise it
                    // unchecks the row and lowers the counter.
                    if(unchecked.getVisibility() == View.VISIBLE)
                    {
                        setChecked(elem, unchecked, checked);
                        bookmark.setIsChecked(true);
                        counter++;
                        bookmarkActivity.adjustHeader();
                    }
                    else
                    {
                        setUnChecked(elem, unchecked, checked);
                        bookmark.setIsChecked(false);
                        counter--;
                        bookmarkActivity.adjustHeader();
                    }
                }
            });
        }
    }

    private void setChecked(RelativeLayout elem, View unchecked, View checked)
    {
        unchecked.setVisibility(View.GONE);
        checked.setVisibility(View.VISIBLE);
        // View.setBackground exists only from API level 16; older platforms fall back to
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= 16)
        {
            elem.setBackground(elem.getResources().getDrawable(R.drawable.bookmark_element_checked));
        }
        else
        {
            elem.setBackgroundDrawable(elem.getResources().getDrawable(R.drawable.bookmark_element_checked));
        }
        elem.requestLayout();
    }

    /**
     * Mirror of setChecked that takes plain Views, so clearCheckedList can pass the results of
     * findViewById directly.
     */
    private void setUnChecked(View elem, View unchecked, View checked)
    {
        checked.setVisibility(View.GONE);
        unchecked.setVisibility(View.VISIBLE);
        if(Build.VERSION.SDK_INT >= 16)
        {
            elem.setBackground(elem.getResources().getDrawable(R.drawable.bookmark_element_unchecked));
        }
        else
        {
            elem.setBackgroundDrawable(elem.getResources().getDrawable(R.drawable.bookmark_element_unchecked));
        }
        elem.requestLayout();
    }

    /**
     * Only bookmarks flagged as checked are reset, using the same three child views that the click
     * listener toggles. Afterwards the counter wrapper is hidden, the title is shown and the
     * counter is set to 0, without calling adjustHeader.
     */
    public void clearCheckedList()
    {
        for(Bookmark b : getBookmarks())
        {
            if(b.isChecked())
            {
                ViewGroup elem = b.getRoot();
                setUnChecked(elem.findViewById(R.id.bookmark_element_content), elem.findViewById(R.id.bookmark_element_content_elem), elem.findViewById(R.id.bookmark_element_content_remove));
                b.setIsChecked(false);
            }
        }

        UiHelperClass helperClass = new UiHelperClass();
        helperClass.hideView(bookmarkActivity.findViewById(R.id.bookmark_activity_wrapper_counter));
        helperClass.showView(bookmarkActivity.findViewById(R.id.bookmark_activity_title));
        counter = 0;
    }

    private Logger getLogger()
    {
        return Logger.getLogger(this);
    }
}
