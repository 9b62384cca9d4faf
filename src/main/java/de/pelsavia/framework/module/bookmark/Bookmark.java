/*
 * Holds one bookmark as string fields plus a numeric row id, together with list-screen state: an
 * attached flag, a root view and a checked flag. The constructors cover three cases: loading a
 * stored row with its sync and deleted values, starting a new entry from a single timestamp, and
 * starting one with a given sync id. Setters let the activity change fields later, such as marking
 * the bookmark deleted before it writes that value back.
 */
package de.pelsavia.framework.module.bookmark;

import android.view.ViewGroup;

public class Bookmark {

    /**
     * Stays 0 under the constructors without an id until setId assigns one.
     */
    private long id = 0;
    private String ePaperId = "";
    private String ePaperPage = "";
    private String created = "";
    private String edited = "";
    private String description = "";
    /**
     * Kept as a string whose default is "0". The Integer constructors convert it with
     * String.valueOf, so a null Integer becomes the text "null".
     */
    private String syncedId = "0";
    /**
     * A "0" or "1" flag kept as text. BookmarkActivity sets "1" and then writes this value to the
     * ep_bo_deleted column.
     */
    private String deleted = "0";
    private boolean isAttached = false;
    private ViewGroup root = null;
    /**
     * Marks the bookmark as selected for deletion. The activity's delete handler reads this flag
     * and resets it.
     */
    private boolean isChecked = false;

    /**
     * Sets edited to the same value as created, and leaves deleted at "0". A null id fails when it
     * is unboxed into the long field.
     */
    public Bookmark(Integer id, String epaperId, String epaperPage, String created, String description, Integer syncedId) {
        this.id = id;
        this.ePaperId = epaperId;
        this.ePaperPage = epaperPage;
        this.created = created;
        this.edited = created;
        this.description = description;
        this.syncedId = String.valueOf(syncedId);
    }

    /**
     * Full row form. Both syncedId and deleted arrive as Integers and are stored as their decimal
     * text.
     */
    public Bookmark(Integer id, String epaperId, String epaperPage, String created, String edited, String description, Integer syncedId, Integer deleted) {
        this.id = id;
        this.ePaperId = epaperId;
        this.ePaperPage = epaperPage;
        this.created = created;
        this.edited = edited;
        this.description = description;
        this.syncedId = String.valueOf(syncedId);
        this.deleted = String.valueOf(deleted);
    }

    /**
     * Unsaved entry: id stays 0 and syncedId and deleted stay "0". BookmarkActivity passes null as
     * nowAsString, so both timestamps are null then.
     */
    public Bookmark(String epaperId, String epaperPage, String nowAsString, String description) {
        this.ePaperId = epaperId;
        this.ePaperPage = epaperPage;
        this.created = nowAsString;
        this.edited = nowAsString;
        this.description = description;
    }

    /**
     * Feeds the activity's debug log lines. It leaves out edited and the UI state.
     */
    public String toString() {
        return "id -> " + this.id + ", ePaperId -> " + this.ePaperId + ", ePaperPage -> " + this.ePaperPage + ", created -> " + this.created + ", description -> " + this.description + ", syncedId -> " + this.syncedId + ", deleted -> " + this.deleted;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Unlike the four-argument form, this one sets only created, so edited keeps its "" default.
     */
    public Bookmark(String epaperId, String epaperPage, String nowAsString, String description, String syncedId) {
        this.ePaperId = epaperId;
        this.ePaperPage = epaperPage;
        this.created = nowAsString;
        this.description = description;
        this.syncedId = syncedId;
    }

    public Bookmark() {}

    public String getDescription() {
        return this.description;
    }

    public String getEpaperId() {
        return this.ePaperId;
    }

    public String getEpaperPage() {
        return this.ePaperPage;
    }

    public String getCreated() { return this.created; }

    public String getEdited() { return this.edited; }

    public String getSyncedId() {
        return this.syncedId;
    }

    public long getId() {
        return this.id;
    }

    public String getDeleted() {
        return this.deleted;
    }

    public void setSyncedId(String syncedId) {
        this.syncedId = syncedId;
    }

    public boolean isAttached() {
        return isAttached;
    }

    public void setIsAttached(boolean attached) {
        isAttached = attached;
    }

    public ViewGroup getRoot() {
        return root;
    }

    public void setRoot(ViewGroup root) {
        this.root = root;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean checked) {
        isChecked = checked;
    }

    public void setEpaperId(String epaperId) {
        this.ePaperId = epaperId;
    }

    public void setEpaperPage(String epaperPage) {
        this.ePaperPage = epaperPage;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setEdited(String edited) {
        this.edited = edited;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

}
