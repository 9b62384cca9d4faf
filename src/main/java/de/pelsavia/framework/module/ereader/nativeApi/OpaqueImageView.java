package de.pelsavia.framework.module.ereader.nativeApi;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView für gerenderte Seiten und Ausschnitte: sie decken ihre Fläche ganz ab, daher muss
 * darunter nichts gezeichnet werden.
 */
public class OpaqueImageView extends ImageView {

    public OpaqueImageView(Context context) {
        super(context);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }
}
