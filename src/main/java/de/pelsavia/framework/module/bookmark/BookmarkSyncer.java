/*
 * Synchronises the local bookmark table with the fCMS web service and keeps the sync allowance and
 * last sync time in shared preferences. A run needs a context, a login and the user's allowance.
 * It first records the sync time and selects the rows not yet synced. It creates each of them
 * remotely and stores the returned ids. It then sends a remote delete for every locally deleted
 * row. Finally it fetches the server list and, unless a create failed or the list is empty,
 * replaces the local table with it. Each step starts from the previous step's callback. Counters
 * on the instance detect when the last create or delete response has arrived, so every run uses a
 * fresh BookmarkSyncer.
 */
package de.pelsavia.framework.module.bookmark;

import android.content.ContentValues;
import android.content.Context;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkSyncer extends BasicClass {


    /**
     * Only deleteCounter gets 0 here, and the constructor overwrites both values. createCounter
     * counts toward size - 1, while deleteCounter is compared against size.
     */
    int createCounter, deleteCounter = 0;

    /**
     * This flag is volatile so that a write from a create callback is seen by the fetchAll
     * callback when the two run on different threads.
     */
    private volatile boolean createFailed = false;

    public BookmarkSyncer() {
        createCounter = 0;
        // Starting at 1 matches the check against bookmarks.size(). With 3 deletes, the responses
        // see 1 and 2 and increment. The third sees 3 >= 3 and moves on to adjustFcmsToLocal.
        deleteCounter = 1;
    }


    /**
     * Gibt an, ob sich das Lesezeichenmodul mit dem fCMS synchronisieren darf
     */
    public boolean readyToSync() {
        // True only when logged in and the stored allowance parses as true.
        boolean user = GlobalState.getInstance().isLogged() && isAllowedByUser();
        return user;
    }

    /**
     * Gibt zurück, wann das letzte Syncronisierung stattgefunden hat
     */
    public String getLastSyncTime() {
        String time = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.EPAPER_BOOKMARK_SYNCTIME);
        // With no stored value, this returns the current time and not a past sync. A stored value
        // is epoch millis, formatted as yyyy-MM-dd HH:mm:ss. A non-numeric value makes
        // Long.parseLong throw.
        return time == null ? new BookmarkTime().getTime(Calendar.getInstance().getTimeInMillis()) : new BookmarkTime().convert(Long.parseLong(time));
    }

    public void setSyncTime(long time) {
        // Stored as the decimal string of the epoch millis, which getLastSyncTime and
        // getUserReadableTime parse back.
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.EPAPER_BOOKMARK_SYNCTIME, String.valueOf(time));
    }


    /**
     * Gibt den Status der Synchronisierungserlaubnis zurück
     */
    public boolean isAllowedByUser() {
        String isAllowed = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.EPAPER_BOOKMARK_SYNC_ALLOWANCE);
        // A missing value counts as false. Boolean.parseBoolean gives true only for "true",
        // ignoring case.
        return isAllowed == null ? false : Boolean.parseBoolean(isAllowed);
    }


    public void setUserAllowance(boolean allowance) {
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.EPAPER_BOOKMARK_SYNC_ALLOWANCE, String.valueOf(allowance));
    }

    public boolean isLoggedIn() {
        return GlobalState.getInstance().isLogged();
    }


    public String getUserReadableTime() {
        String time = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.EPAPER_BOOKMARK_SYNCTIME);
        // Same stored value as getLastSyncTime, but in dd.MM.yyyy display format, or a fixed
        // message if no sync has happened yet.
        return time == null ? "Es wurde noch nicht synchronisiert" : new BookmarkTime().convertUserFriendly(Long.parseLong(time));
    }

    /**
     * Startet eine Synchronisation... wird einmalig ausgeführt...
     */
    public void startUniqueSync(Context context) {
        getLogger().debug("startUniqueSync ( " + context + " )");
        // Both start methods are gated by the "bookmark" feature flag.
        if (!FcmsProperties.getInstance().getBool("bookmark")) {
            getLogger().debug("Kein Lesezeichen-Feature.");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A new instance is used so the counters and createFailed start fresh. This
                    // instance's own state is not touched.
                    new BookmarkSyncer().start(context);
                }
            }).start();
        }
    }


    public void startContinuallySync(Context context) {
        getLogger().debug("startContinuallySync ( " + context + " )");
        // The online check happens only here, before the loop. Later rounds only go through
        // start's login and allowance checks.
        if (!FcmsProperties.getInstance().getBool("bookmark")) {
            getLogger().debug("Kein Lesezeichen-Feature.");
        } else if (!GlobalState.getInstance().isOnline())
            getLogger().debug("Kein Sync bei Offline-Modus");
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends only when no interval is configured. An interrupt is only
                    // printed, and the next round starts.
                    while (true) {
                        getLogger().info("Starte Synchronisation der Lesezeichen.");
                        // Each round gets a fresh syncer, so the counters and flags of an earlier
                        // round do not carry over.
                        new BookmarkSyncer().start(context);
                        // The interval is read again each round, so a changed setting takes effect
                        // after the current sleep. A value of 0 or less stops the loop.
                        int interval = FcmsProperties.getInstance().getInt("bookmark.refreshInterval");
                        if (interval <= 0) {
                            getLogger().error("Kein bookmark.refreshInterval, daher keine fortlaufende Synchronisation.");
                            return;
                        }
                        try {
                            // The interval is in minutes. For example, 15 gives 1000 * 60 * 15 =
                            // 900000 ms between rounds.
                            Thread.sleep(1000 * 60 * interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * This is the entry point of a single run. It stops with a log entry when the context is null
     * or when readyToSync is false.
     */
    private void start(Context context) {
        getLogger().debug("start");
        if (context == null) {
            getLogger().panic("Kein Sync möglich, da context --> " + context);
        } else if (!readyToSync()) {
            getLogger().debug("Kein Sync möglich, da readyToSync --> " + readyToSync());
        } else {

            // The time is written before any request. It therefore marks the start of this run,
            // even if later steps fail.
            setSyncTime(Calendar.getInstance().getTimeInMillis());


            String rawQuery = BookmarkDbContract.getAllNotSyncedBookmarksQuery();
            BookmarkDbContract.select(context, rawQuery, new BookmarkDBCallback() {
                @Override
                public void update() {

                }

                @Override
                public void delete(int lines) {

                }

                // A null list ends the run. Unsynced bookmarks are pushed first, then the
                // deletions are sent.
                @Override
                public void select(List<Bookmark> bookmarks) {
                    if (bookmarks != null) {
                        // An empty list skips the create step and goes straight to the deletes, so
                        // createCounter is never used.
                        if (bookmarks.isEmpty()) {
                            deleteRemoteBookmarks(context);
                        } else {
                            createAllNonSyncedBookmarks(context, bookmarks);
                        }
                    }
                }

                @Override
                public void insert(long id) {

                }

                @Override
                public void count(long count) {

                }
            });
        }
    }


    /**
     * Sends one create request per bookmark. Each response writes the returned sync id into
     * ep_bo_synced of the matching local row. The counter decides which finished create goes on to
     * deleteRemoteBookmarks; a failed create counts as finished.
     */
    private void createAllNonSyncedBookmarks(Context context, List<Bookmark> bookmarks) {
        // One request is sent per bookmark. createDone is called once per response: after the row
        // update on success, or directly on failure.
        for (Bookmark b : bookmarks) {
            new BookmarkWebService(new FcmsWebservice.IWebserviceCallback() {
                @Override
                public void webServiceResponse(WebserviceResponse response) {
                    if (response != null && response.getData() != null) {
                        Map<String, Object> result = new Json().decode(response.getData().toString());
                        getLogger().info(response.getData());

                        Integer syncId = UtilsMap.getInt("data", "id", result);
                        if (syncId != null) {
                            ContentValues values = new ContentValues();
                            values.put("ep_bo_synced", syncId);
                            // The b captured for this iteration ties each response to its own
                            // local row through ep_bo_id.
                            String filter = "ep_bo_id=" + String.valueOf(b.getId());

                            BookmarkDbContract.updateBookmark(context, values, filter, new BookmarkDBCallback() {
                                @Override
                                public void update() {
                                    createDone(context, bookmarks.size());
                                }

                                @Override
                                public void delete(int lines) {

                                }

                                @Override
                                public void select(List<Bookmark> bookmarks) {

                                }

                                @Override
                                public void insert(long id) {

                                }

                                @Override
                                public void count(long count) {

                                }
                            });
                            // The return skips the failure path below once the update has been
                            // started.
                            return;
                        }
                    }
                    // Setting this flag keeps adjustFcmsToLocal from wiping the local table, which
                    // still holds the bookmark that was not sent.
                    createFailed = true;
                    createDone(context, bookmarks.size());
                }
            }
            ).createBookmark(b.getEpaperId(), b.getEpaperPage(), b.getDescription());
        }
    }

    /**
     * Synchronized on the instance, the same lock the delete responses use. With count 3, the
     * calls see counters 0 and 1 and increment. The third sees 2 >= 2 and starts the deletes. With
     * count 1, the first call starts them.
     */
    private synchronized void createDone(Context context, int count) {
        boolean isLastElement = createCounter >= count - 1;
        if (!isLastElement)
            createCounter++;
        else
            deleteRemoteBookmarks(context);
    }

    private void deleteRemoteBookmarks(Context context) {
        // Alle zu löschenden Elemente nun gleichzeitig löschen
        String rawQueryDeleted = BookmarkDbContract.getAllDeletedBookmarksQuery();
        // The deleted rows are selected before any remote delete, so the whole list is known to
        // the responses.
        BookmarkDbContract.select(context, rawQueryDeleted, new BookmarkDBCallback() {
            @Override
            public void select(List<Bookmark> bookmarks) {
                // With nothing to delete, the run goes straight to fetching the server list.
                if (bookmarks == null || bookmarks.isEmpty()) {
                    getLogger().debug("Es sind keine Lesezeichen zu deleten");
                    adjustFcmsToLocal(context);
                } else {
                    for (Bookmark toDeleted : bookmarks) {
                        new BookmarkWebService(new FcmsWebservice.IWebserviceCallback() {
                            @Override
                            public void webServiceResponse(WebserviceResponse response) {
                                // The response is not inspected. Any answer, failed or not, counts
                                // toward reaching the last delete.
                                synchronized (BookmarkSyncer.this) {
                                    boolean isLastElement = deleteCounter >= bookmarks.size();
                                    if (!isLastElement) {
                                        deleteCounter++;
                                    } else {
                                        adjustFcmsToLocal(context);
                                    }
                                }
                            }
                        }).deleteBookmark(String.valueOf(toDeleted.getSyncedId()));
                    }
                }
            }

            @Override
            public void update() {

            }

            @Override
            public void delete(int lines) {

            }

            @Override
            public void insert(long id) {

            }

            @Override
            public void count(long count) {

            }
        });
    }


    /**
     * Fetches all remote bookmarks. A missing or empty list leaves the local table untouched, as
     * does a create in this run that did not finish.
     * Otherwise every local row is deleted (null selection), and the remote entries not flagged
     * deleted are inserted in their place, so the server list wins.
     */
    private void adjustFcmsToLocal(Context context) {
        getLogger().debug("adjustFcmsToLocal");

        new BookmarkWebService(new FcmsWebservice.IWebserviceCallback() {
            @Override
            public void webServiceResponse(WebserviceResponse response) {
                if (response != null && response.getData() != null) {
                    // optJSONArray gives null when "data" is missing or is not an array.
                    JSONArray fetchAll = response.getData().optJSONArray("data");
                    // createFailed is checked only once fetchAll has answered, after every create
                    // response has been counted.
                    if (createFailed) {
                        getLogger().debug("Nicht alle Lesezeichen wurden übertragen, daher behalten wir die lokalen Lesezeichen.");
                    } else if (fetchAll == null || fetchAll.length() == 0) {
                        getLogger().debug("Keine Lesezeichen vom fCMS, daher behalten wir die lokalen Lesezeichen.");
                    } else {
                        // The null selection also removes rows flagged deleted and rows whose
                        // remote delete had no effect. The server list then takes their place.
                        BookmarkDbContract.delete(context, null, null, new BookmarkDBCallback() {
                            @Override
                            public void insert(long id) {

                            }

                            @Override
                            public void select(List<Bookmark> bookmarks) {

                            }

                            @Override
                            public void update() {

                            }

                            @Override
                            public void count(long count) {

                            }

                            @Override
                            public void delete(int lines) {
                                List<Bookmark> mustBeInsert = getFilteredBookmarkList(fetchAll);
                                for (Bookmark item : mustBeInsert) {
                                    // The rows are inserted only in the delete callback, so they
                                    // come after the table has been cleared. Each insert passes no
                                    // callback.
                                    BookmarkDbContract.insertBookmark(context, item, null);
                                }
                            }
                        });
                    }
                }
            }
        }

        ).fetchAll();
    }

    /**
     * Vergleich der lokalen mit den entfernten Lesezeichen.
     * <p>
     * Entfernte Lesezeichen, deren Sync-Id lokal nicht gefunden wird, werden gemerkt und ausgegeben.
     *
     * @param localBookmarks - Lokale Lesezeichen
     * @param remoteBookmarks - Entfernte Lesezeichen
     * @return - Einzufügende Lesezeichen.
     */
    private List<Bookmark> compare(List<Bookmark> localBookmarks, List<Bookmark> remoteBookmarks) {
        getLogger().debug("compare");
        List<Bookmark> bookmarksToBeInsert = new ArrayList<>();

        // Returns an empty list when localBookmarks is null or remoteBookmarks is null or empty.
        if (localBookmarks != null && remoteBookmarks != null && !remoteBookmarks.isEmpty()) {
            Map<Integer, Bookmark> helper = new HashMap<>();

            for (Bookmark remote : remoteBookmarks) {
                for (Bookmark local : localBookmarks) {
                    getLogger().info("remote-id: " + remote.getSyncedId());
                    getLogger().info("local-id: " + local.getSyncedId());

                    if (remote.getSyncedId().equals(local.getSyncedId())) {
                        // The sync ids must be numeric strings, because Integer.parseInt throws
                        // otherwise.
                        helper.remove(Integer.parseInt(remote.getSyncedId()));
                    } else {
                        helper.put(Integer.parseInt(remote.getSyncedId()), remote);
                    }
                }
            }

            // The result follows the iteration order of the HashMap, not the order of the remote
            // list.
            for (Map.Entry<Integer, Bookmark> i : helper.entrySet()) {
                bookmarksToBeInsert.add(i.getValue());
            }

            getLogger().debug("Ergebnis von compare: ");
            for (Bookmark item : bookmarksToBeInsert) {
                getLogger().info(item.toString());
            }
        }

        return bookmarksToBeInsert;
    }


    private List<Bookmark> getFilteredBookmarkList(JSONArray fetchAll) {
        getLogger().debug("getFilteredBookmarkList ( " + fetchAll + " )");
        List<Bookmark> filtereredList = new ArrayList<Bookmark>();
        for (int i = 0; i < fetchAll.length(); i++) {
            JSONObject row = fetchAll.optJSONObject(i);
            // optBoolean treats a missing "deleted" as false, so such rows are kept.
            if (row != null && !row.optBoolean("deleted")) {
                // optInt gives 0 when "id", "epaperId" or "page" is missing, so these are stored
                // as "0".
                Integer syncedId = row.optInt("id");
                String created = row.optString("created");
                String des = row.optString("description");
                Integer epaperId = row.optInt("epaperId");
                Integer page = row.optInt("page");
                boolean deleted = row.optBoolean("deleted");

                Bookmark b = new Bookmark();
                b.setSyncedId(String.valueOf(syncedId));
                b.setDescription(des);
                b.setEpaperPage(String.valueOf(page));
                b.setEpaperId(String.valueOf(epaperId));
                b.setCreated(created);
                // Rows flagged deleted were skipped above, so this is always "0".
                b.setDeleted(String.valueOf(getBooleanValue(deleted)));


                filtereredList.add(b);
            }
        }
        return filtereredList;
    }


    private int getBooleanValue(boolean value) {
        // Maps false to 0 and true to 1, the form in which the deleted flag is stored as a string.
        return !value ? 0 : 1;
    }


}
