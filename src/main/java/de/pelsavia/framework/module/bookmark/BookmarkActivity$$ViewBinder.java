/*
 * Connects a BookmarkActivity to its layout. bind looks up each required view by id, casts it to
 * the field's type and stores it on the target, then loads the title, limit-error and
 * delete-dialog texts from the resources of the source's context. The returned unbinder later
 * clears only the view fields and leaves the strings in place. It works once: a second unbind
 * throws because its target reference is already gone.
 */
package de.pelsavia.framework.module.bookmark;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import de.pelsavia.webapp.fnp.R;

public class BookmarkActivity$$ViewBinder<T extends BookmarkActivity> implements ViewBinder<T> {
    /**
     * Every lookup is a required one. The "field '…'" text names the field in the error raised
     * when a view id is absent from the inflated layout.
     */
    public Unbinder bind(Finder finder, T target, Object source) {
        // Created before any field is set, so it holds the same target that the lines below fill
        // in.
        Unbinder unbinder = createUnbinder(target);
        target.title = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.bookmark_activity_title, "field 'title'"), R.id.bookmark_activity_title, "field 'title'");
        target.delete = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.bookmark_delete, "field 'delete'"), R.id.bookmark_delete, "field 'delete'");
        target.listView = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.bookmark_list, "field 'listView'"), R.id.bookmark_list, "field 'listView'");
        // edit and wrapper are typed as plain View, so they are stored without the cast step.
        target.edit = (View) finder.findRequiredView(source, R.id.bookmark_edit, "field 'edit'");
        target.wrapper = (View) finder.findRequiredView(source, R.id.bookmark_activity_wrapper_counter, "field 'wrapper'");
        target.counter = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.bookmark_activity_counter_text, "field 'counter'"), R.id.bookmark_activity_counter_text, "field 'counter'");
        // The strings come from the context that the finder derives from the source, not from the
        // views.
        Resources res = finder.getContext(source).getResources();
        target.bookmarkActivityTitleSettings = res.getString(R.string.bookmark_activity_title_setting);
        target.bookmarkActivityTitleEreader = res.getString(R.string.bookmark_activity_title_ereader);
        target.settingsBookmarkMaxBooksmarkErrorTitle = res.getString(R.string.settings_bookmark_max_booksmark_error_title);
        target.settingsBookmarkMaxBooksmarkErrorMessage = res.getString(R.string.settings_bookmark_max_booksmark_error_message);
        target.deleteDialogTitle = res.getString(R.string.bookmark_delete_dialog_title);
        target.deleteDialogMessage = res.getString(R.string.bookmark_delete_dialog_message);
        target.deleteDialogPos = res.getString(R.string.bookmark_delete_dialog_positive);
        target.deleteDialogNeg = res.getString(R.string.bookmark_delete_dialog_negative);
        return unbinder;
    }

    /**
     * Protected so that a subclass can return its own InnerUnbinder that clears further fields.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder(target);
    }

    protected static class InnerUnbinder<T extends BookmarkActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        /**
         * Clears the fields and then drops the target, so a repeated call reaches the
         * IllegalStateException instead of touching a released activity.
         */
        public final void unbind() {
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            unbind(this.target);
            this.target = null;
        }

        /**
         * Nulls only the views. The bound strings stay on the target.
         */
        protected void unbind(T target) {
            target.title = null;
            target.delete = null;
            target.listView = null;
            target.edit = null;
            target.wrapper = null;
            target.counter = null;
        }
    }
}
