package de.pelsavia.framework.module.brochure;

import android.graphics.Bitmap;

import de.pelsavia.framework.core.mvp.FcmsMvp;

import java.util.Map;

/**
 * Contract between the ePaper opening dialog view and its presenter.
 */
public interface EpaperOpeningDialogMvp
{
    public interface View extends FcmsMvp.View
    {
        /**
         * The view offers two layouts, and the presenter picks one in detectContentView.
         */
        void setContentViewForTablet();

        void setContentViewForSmartphone();

        /**
         * The submit button shows either the download label or the go-on label.
         */
        void labelSubmitButtonWithDownloadText();

        void labelSubmitButtonWithGoOnText();

        void setPreviewIntoLayout( Bitmap preview );

        void setVersionName( String versionName );

        /**
         * Receives date and size already joined into one string.
         */
        void setDateAndSize( String string );
    }

    public interface Presenter
    {
        void saveInitValues( String title );

        Map<String, Object> getAndroidConfigMap();

        /**
         * Prüft auf welchem Gerät das ePaper gerade betrachtet wird.
         *
         * @param onCreateAddBookmarkButton
         */
        void detectContentView( boolean onCreateAddBookmarkButton );

        /**
         * Bestimmt die Größe des Preview Bitmaps.
         * @param preview
         */
        void measureBitmap(final Bitmap preview );

        /**
         * Gibt die URL der Preview zurück.
         * @return
         */
        String getPreviewUrl();

        /**
         * Setzt das label bzw. die Nachricht auf den Button.
         * @param title
         */
        void getLabelingDownloadButton( String title );

        /**
         * Fügt ein Prospekt bzw. eine ePaper Ausgabe hinzu.
         * @param title
         */
        void addIssue( String title );

        /**
         * Entfernt ein Prospekt bzw. eine ePaper Ausgabe.
         * @param title
         */
        void removeIssue( String title );

        /**
         * @param title
         * @param message
         */
        void submitButtonClicked( String title, String message );
    }
}
