/*
 * Shows a logo variant, chosen by a numeric id, in the toolbar of the Activity passed as context.
 * The constructor writes the id into a static field that all instances share, so getCurrentId
 * reports the id of the most recently constructed changer. changeBadge first resolves the drawable
 * resource and then posts it to the toolbar logo view.
 */
package de.pelsavia.framework.utility.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import de.pelsavia.framework.module.mainbrowser.OverviewPageBrowserActivity;
import de.pelsavia.webapp.fnp.R;

public class BadgeChanger {

    private static int id = 0;
    private Context context = null;
    private int drawableId = 0;

    public BadgeChanger(Context c, int id) {
        this.context = c;
        BadgeChanger.id = id;
    }

    public void changeBadge() {

        getDrawable();
        setDrawableInLayout();
    }

    private void getDrawable() {
        String ressourceName = "ic_logo";
        // For id 3 the looked-up name is ic_logo_3, searched in the drawable resources of the
        // app's own package.
        ressourceName = ressourceName + "_" + String.valueOf(id);
        String folderName = "drawable";
        String packageName = context.getPackageName();
        drawableId = context.getResources().getIdentifier(ressourceName, folderName, packageName);

        // getIdentifier returns 0 when no resource matches the name.
        if (drawableId == 0){ // wenn kein Logo gefunden wurde, dann greife zur Not auf das Defaultlogo zurück
            drawableId = context.getResources().getIdentifier("ic_logo", folderName, packageName);
        }
    }

    private void setDrawableInLayout(){
        // If even ic_logo is missing, drawableId stays 0 and the view keeps its current image.
        if (drawableId != 0) {
            ImageView badgeHolder = (ImageView) ((Activity) context).findViewById(R.id.toolbar_logo);
            final ImageView b = badgeHolder;
            // Posting queues the image change on the view's message queue, so it runs on the UI
            // thread.
            b.post(() -> {
                        if (context instanceof OverviewPageBrowserActivity) {
                        }
                        b.setImageResource(drawableId);
                    }
            );
        }
    }

    private void setBadgePerDeviceType() {
        ImageView badge = (ImageView) ((Activity)context).findViewById(R.id.toolbar_logo_small);

        final ImageView b = badge;
        b.post(() -> b.setImageDrawable(context.getResources().getDrawable(getDrawableId())));
    }

    private int getDrawableId() {
        if (context instanceof OverviewPageBrowserActivity) {
            return R.drawable.ic_logo;
        } else {
            return R.drawable.ic_logo;
        }
    }

    public static int getCurrentId() {
        return id;
    }

}
