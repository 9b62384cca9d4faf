/*
 * Holds ImageViews in a deque used as a stack and tears them down. clear hides each view, drops
 * its bitmap and detaches it from its parent. removeAllItemsExceptFirst keeps only the most
 * recently pushed view.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.pelsavia.framework.utility.BasicClass;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class PatchQueue extends BasicClass
{
  private BlockingDeque<ImageView> queue = new LinkedBlockingDeque<>();

  public void push(ImageView imageView)
  {
    // Null views are ignored, so clear never receives one.
    if (imageView != null) {
      queue.push(imageView);
    }
  }

  /**
   * Loescht alles.
   */
  public void clear()
  {
    for (ImageView imageView : queue) {
      imageView.setVisibility(View.INVISIBLE);
      imageView.setImageBitmap(null);
      ViewGroup vg = (ViewGroup) imageView.getParent();
      vg.removeView(imageView);
    }
    queue.clear();
  }

  /**
   * Entfernt die Views bis auf die erste.
   */
  public void removeAllItemsExceptFirst()
  {
    ImageView iv = queue.poll();
    if (iv != null) {
      clear();
      push(iv);
    }

  }

}
