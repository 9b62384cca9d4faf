/*
 * A toolbar that, from each of its three constructors, inflates the toolbar layout resource and
 * attaches it to itself, so the same child views appear whether it is created in code or from XML.
 */
package de.pelsavia.framework.module.mainbrowser.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import de.pelsavia.webapp.fnp.R;

public class FcmsToolbar extends Toolbar {

  public FcmsToolbar(Context context) {
    super(context);
    inflateLayout(getResId());
  }

  public FcmsToolbar(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    inflateLayout(getResId());
  }

  public FcmsToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflateLayout(getResId());
  }

  private void inflateLayout(int resId) {
    this.inflate(getContext(), resId, this);
  }

  private int getResId() {
    return R.layout.toolbar;
  }
}
