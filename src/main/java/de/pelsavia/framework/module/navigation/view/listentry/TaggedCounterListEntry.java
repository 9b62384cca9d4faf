/*
 * Draws a numeric badge on top of the base entry: evalState writes the counter into the counter
 * text view and shows that view's parent when the count is positive, otherwise hides the parent.
 * setCounter only stores the number, so evalState must run again for a change to appear.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import android.view.View;
import android.widget.TextView;

import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

public class TaggedCounterListEntry extends BaseListEntry {
    private int counter = 0;

    public TaggedCounterListEntry(IPresenter presenter) {
        super(presenter);
    }

    @Override
    public void evalState () {
        super.evalState();
        // The base method already returns early without a root; this check keeps the counter
        // lookup from using a null root.
        if (getRoot() == null) {
            return;
        }

        TextView counter = getCounterTextView();
        // Layouts without a counter view are left as the base drew them.
        if (counter == null) {
            return;
        }

        UiHelperClass helperClass = new UiHelperClass();
        if (shouldCounterBeShown()) {
            if (counter != null) {
                counter.setText("" + this.counter);
            }
            // The parent is toggled rather than the text view itself, so the whole badge container
            // appears or disappears with the number.
            helperClass.showView((View) counter.getParent());
        } else {
            helperClass.hideView((View) counter.getParent());
        }
    }

    /**
     * Zero and negative counts both hide the badge.
     */
    private boolean shouldCounterBeShown() {
        return  counter > 0;
    }

    private TextView getCounterTextView() {
        return (TextView) getRoot().findViewById(R.id.list_entry_counter);
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
