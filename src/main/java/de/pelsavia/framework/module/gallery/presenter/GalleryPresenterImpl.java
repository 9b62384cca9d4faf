/*
 * Loads a gallery series from a web service in pages of 20 and keeps the containers in a map keyed
 * by each container's index. setBaseData must run first: it parses a "galleryId/pictureId" path
 * and a type string into starting data, and getFirstData and fetchNext report an error while that
 * data is null. getFirstData keeps requesting pages until the initial picture's container is
 * loaded, then hands its index to the view. fetchNext adds later pages silently, and the view
 * reads them through getContainer. Every response overwrites one shared GalleryInfo, which holds
 * the total count used to stop paging.
 */
package de.pelsavia.framework.module.gallery.presenter;

import android.support.annotation.Nullable;

import com.annimon.stream.Stream;

import de.pelsavia.framework.module.ereader.ui.EventOmitter;
import de.pelsavia.framework.module.gallery.GalleryMvp;
import de.pelsavia.framework.module.gallery.utils.ContainerData;
import de.pelsavia.framework.module.gallery.utils.ContainerInfo;
import de.pelsavia.framework.module.gallery.utils.GalleryContainer;
import de.pelsavia.framework.module.gallery.utils.GalleryInfo;
import de.pelsavia.framework.module.gallery.utils.GalleryType;
import de.pelsavia.framework.module.tracking.core.BaseTracker;
import de.pelsavia.framework.module.tracking.core.TrackerManager;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.DateConverter;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryPresenterImpl extends BasicClass implements GalleryMvp.Presenter {
    private GalleryMvp.View gallerView = null;
    /**
     * Null until setBaseData receives a valid path and type.
     */
    private GalleryStartingData startingData = null;
    private GalleryInfo info = new GalleryInfo();
    /**
     * Keyed by the index from each container's info block; lookups and inserts by index go through
     * the synchronized helpers.
     */
    private volatile Map<Integer, GalleryContainer> containerMap = new HashMap<>();

    /**
     * Page size, sent as the "count" parameter of every request.
     */
    private static final int NUMBER_OF_REQUESTING_CONTAINERS = 20;

    public GalleryPresenterImpl(GalleryMvp.View galleryView) {
        this.gallerView = galleryView;
    }

    @Override
    public void getFirstData() {
        if(startingData == null){
            // startingData is always null in this branch, so the log shows "null".
            getLogger().error("Konnte den fetchSeries-WS nicht starten, weil keine Daten vorhanden waren: " + startingData);
            this.gallerView.showErrorMessage("Die Daten für die Galerie konnte nicht geladen werden.");
        }else{
            this.gallerView.showProgressDialog();

            // Runs when a page arrives. The start page is the index of the container matching the
            // initial picture id; while it is not found, the following page is loaded, so -1 is
            // left only when the whole series has no match.
            FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
                @Override
                public void webServiceResponse(WebserviceResponse result) {
                    // Size before this page, so the check below can tell whether the page added
                    // anything; without it a page with nothing new would be requested again
                    // endlessly.
                    int loaded = containerMap.size();
                    createContainerStructure(result);
                    int startIndex = getContainerIdByPictureId(startingData.getInitPictureId());
                    // Next offset is the map size, which assumes indices fill from 0. Example with
                    // count 45 and the picture at index 30: page 0 maps 0..19, no match, 20 < 45,
                    // so offset 20 is requested; that page maps 20..39, index 30 is found and
                    // initUi(30) runs.
                    if (startIndex < 0 && containerMap.size() > loaded && containerMap.size() < info.getCount()) {
                        triggerWebServiceCall(this, startingData.getGalleryType().getModule(), startingData.getGalleryType().getMethod(), startingData.getGalleryId(), getWebServiceParams(String.valueOf(containerMap.size()), String.valueOf(NUMBER_OF_REQUESTING_CONTAINERS)));
                        return;
                    }

                    gallerView.hideProgressDialog();
                    gallerView.initUi(startIndex);
                }
            };

            triggerWebServiceCall(callback, startingData.getGalleryType().getModule(), startingData.getGalleryType().getMethod(), startingData.getGalleryId(), getWebServiceParams("0", String.valueOf(NUMBER_OF_REQUESTING_CONTAINERS)));
        }
    }

    /**
     * Compares each container's numeric id, turned into a string, with the picture id from the
     * path and returns that container's index; any exception while reading a container is logged
     * and yields -1.
     */
    private int getContainerIdByPictureId(String pictureId){
        int res = -1;

        try{
            Map.Entry<Integer, GalleryContainer> entry = Stream.of(containerMap).filter(e -> String.valueOf(e.getValue().getContainerData().getId()).equals(pictureId)).findFirst().orElse(null);
            if(entry != null){
                res = entry.getValue().getContainerInfo().getIndex();
            }
        }catch (Exception e){
            getLogger().error(e);
        }

        return res;
    }

    private void triggerWebServiceCall(FcmsWebservice.IWebserviceCallback callback, String module, String method, String id, List<String> params){
        // When any argument is null no request is sent, so the callback never runs.
        if(module == null || method == null || id == null || params == null){
            getLogger().error("Konnte Aufruf des WS nicht aufrufen.");
        }else{
            FcmsWebservice ws = new FcmsWebservice();
            ws.call(callback, module, method, id, params);
        }
    }

    /**
     * Returns an empty list rather than null when an argument is missing, so the request still
     * goes out without paging parameters.
     */
    private List<String> getWebServiceParams(String minIndex, String offsetLength){
        List<String> params = new ArrayList<>();
        if(minIndex != null && offsetLength != null){
            params.add("offset=" + minIndex);
            params.add("count=" + offsetLength);
        }
        return params;
    }

    private synchronized void fetchGalleryData(int fetchedIndex){
        getLogger().debug("fetchGalleryData ( "+fetchedIndex+" )");
        if(startingData == null){
            getLogger().error("Konnte den fetchSeries-WS nicht starten, weil keine Daten vorhanden waren: " + startingData);
            this.gallerView.showErrorMessage("Die Daten für die Galerie konnte nicht geladen werden.");
        }else{
            // Requests only when the start lies below the total count and the inclusive window
            // from it to min(start + 20, maxIndex) has a gap. Example: start 20 and maxIndex 44
            // check 20..40; if all of these are mapped, nothing is sent.
            if(fetchedIndex < this.info.getCount() && !areContainersAreaAlreadyMapped(fetchedIndex, getMaxOffset(fetchedIndex, NUMBER_OF_REQUESTING_CONTAINERS, this.info.getMaxIndex()))){
                String offset =  String.valueOf(fetchedIndex);
                // This callback only fills the map and never notifies the view.
                triggerWebServiceCall(result -> createContainerStructure(result), this.startingData.getGalleryType().getModule(), this.startingData.getGalleryType().getMethod(), this.startingData.getGalleryId(), getWebServiceParams(offset, String.valueOf(NUMBER_OF_REQUESTING_CONTAINERS)));
            }
        }
    }

    /**
     * Returns index + code capped at max, or 0 for a negative index or max or a non-positive code.
     * Example: index 30, code 20, max 44 gives 44; index 10 gives 30.
     */
    private int getMaxOffset(int index, int code, int max){
        int res = max;
        if(index < 0 || code <= 0 || max < 0){
            res = 0;
        }else{
            if(index + code <= max){
                res = index + code;
            }
        }
        return res;
    }

    private void createContainerStructure(@Nullable WebserviceResponse result){
        // A null result or payload is dropped without logging.
        if(result != null && result.getData() != null){
            // A client error status in the "forbidden" field shows the access message and skips
            // parsing, so neither info nor containers change.
            if(new HttpRequest().isClientHttpError(result.getData().optString("forbidden"))){
                this.gallerView.showErrorMessage("Sie haben keine Zugriffsberechtigung auf die Galerie.");
            }else{
                Map<String, Object> json = new Json().decode(result.getData().toString());
                // Info is set before containers so the count is current for the paging checks that
                // follow.
                setInfo(json);
                fillContainer(json);
            }
        }
    }

    /**
     * Expects data.containers to hold entries whose values carry an info block (type, index,
     * showIndex) and a data block (text, pictureUrl, id, author, captureDate, extPixel,
     * fcmsPixelUrl).
     */
    private void fillContainer(Map<String, Object> json){
        Object o = UtilsMap.getObject("data", "containers", json);
        if(!(o instanceof Json.ArrayMap)) {
            getLogger().debug("Konnte das Container-Array nicht mappen");
        }else{
            Json.ArrayMap<String, Object> containers = (Json.ArrayMap<String, Object>) UtilsMap.getObject("data", "containers", json);
            if(containers == null){
                getLogger().panic("Keine Container-Lister vorhanden: " + startingData);
            }else {
                try{
                    // The inner try lets one malformed entry be logged and skipped while the
                    // remaining entries are still mapped.
                    Stream.of(containers).forEach(e -> {
                                try {
                                    Json.ObjectMap<String, Object> conData = (Json.ObjectMap<String, Object>) e.getValue();
                                    // Indices already present are skipped, so the first container
                                    // received for an index is kept.
                                    if(!isContainerAlreadyMapped(UtilsMap.getInt("info", "index", conData))){
                                        ContainerInfo containerInfo = new ContainerInfo();
                                        containerInfo.setType(UtilsMap.getString("info", "type", conData))
                                                .setIndex(UtilsMap.getInt("info", "index", conData))
                                                .setShowIndex(UtilsMap.getInt("info", "showIndex", conData));

                                        ContainerData containerData = new ContainerData();
                                        containerData.setText(UtilsMap.getString("data", "text", conData))
                                                .setPictureUrl(UtilsMap.getString("data", "pictureUrl", conData))
                                                .setId(UtilsMap.getInt("data", "id", conData))
                                                .setAuthor(UtilsMap.getString("data", "author", conData))
                                                .setCaptureDate(new DateConverter().convert(UtilsMap.getString("data", "captureDate", conData), "yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy"))
                                                .setExtPixel(UtilsMap.getString("data", "extPixel", conData))
                                                .setFcmsPixelUrl(UtilsMap.getString("data", "fcmsPixelUrl", conData));

                                        GalleryContainer container = new GalleryContainer();
                                        container.setContainerData(containerData);
                                        container.setContainerInfo(containerInfo);

                                        putContainerToMap(container);
                                    }
                                } catch (Exception e1) {
                                    getLogger().panic(e1 + " beim Casten von der Map: " + containers);
                                }
                            }
                    );
                }catch (Exception e){
                    getLogger().error(e);
                }
            }
        }
    }

    private synchronized boolean isContainerAlreadyMapped(int index){
        return this.containerMap.containsKey(index);
    }

    private synchronized void putContainerToMap(GalleryContainer container){
        if(container != null){
            // put replaces any container already stored under the same index.
            this.containerMap.put(container.getContainerInfo().getIndex(), container);
        }
    }

    /**
     * True only when every index in the inclusive range is mapped; the loop stops at the first
     * gap, e.g. 20..40 with 25 missing returns false at 25. An empty range (lower above upper)
     * returns false.
     */
    private synchronized boolean areContainersAreaAlreadyMapped(int lowerIndex, int upperIndex){
        boolean result = false;
        if(lowerIndex <= upperIndex){
            for(int containerIndex = lowerIndex; containerIndex <= upperIndex; containerIndex++){
                result = containerMap.containsKey(containerIndex);
                if(!result){
                    break;
                }
            }
            getLogger().debug("areContainersAreaAlreadyMapped ( " + lowerIndex + ", "+upperIndex+" ): " + result);
            return result;
        }else{
            return false;
        }
    }

    private void setInfo(Map<String, Object> json){
        try{
            // Count, showCount and type come from data.info, but the name from data.data; on an
            // exception, fields set earlier in the chain keep their new values.
            this.info.setCount(UtilsMap.getInt("data", "info", "count", json))
                    .setShowCount(UtilsMap.getInt("data", "info", "showCount", json))
                    .setType(UtilsMap.getString("data", "info", "type", json ))
                    .setName(UtilsMap.getString("data", "data", "name", json));
        }catch (Exception e){
            getLogger().panic(e + " beim Casten von der Map: " + json);
        }
    }

    @Override
    public void setBaseData(@Nullable String gallery, @Nullable String type) {
        // Invalid input leaves startingData null, which later calls report as a load error.
        this.startingData = getStartingData(gallery, type);
    }

    @Override
    public synchronized GalleryContainer getContainer(int containerId) {
        // Returns null for indices whose page has not arrived yet.
        return this.containerMap.get(containerId);
    }

    @Override
    public synchronized void  fetchNext(int lastContainerId) {
        // Asks for the page that begins right after the given container.
        fetchGalleryData(lastContainerId + 1);
    }

    @Override
    public void trackGalleryData(String extPixel, String fcmsPixelUrl) {
        // Work is passed to EventOmitter.runFirst under the key "tracking" with the argument 100L.
        EventOmitter.get().runFirst("tracking", () -> {
            if(extPixel != null && !extPixel.isEmpty()){
                // The native event is logged only for a non-empty external pixel, while the FCMS
                // pixel check is left to FcmsGalleryTracker.
                TrackerManager.logNativeEvent(BaseTracker.NativeEvent.GalleryViewAppeared, extPixel, null);
            }

            new FcmsGalleryTracker().track(fcmsPixelUrl);
        }, 100L);
    }

    @Override
    public int getContainerSize() {
        // Total count reported by the server, not the number of containers loaded.
        return this.info.getCount();
    }

    @Nullable
    private GalleryStartingData getStartingData(@Nullable String _gallery, String _type){
        GalleryStartingData res = null;

        // Both values must be non-empty; otherwise null is returned.
        if(_gallery == null || _gallery.isEmpty() || _type == null || _type.isEmpty()){
            getLogger().error("Konnte die Gallery-Daten nicht setzen: " + _gallery + ", " + _type);
        }else{
            res = new GalleryStartingData();
            res.setGalleryType(new GalleryType(_type));

            // Example: "/123/456/" becomes "123/456", giving gallery id "123" and initial picture
            // id "456"; any segments after the second are ignored.
            _gallery = FcmsUri.removeLeadingSlash(FcmsUri.removeTrailingSlash(_gallery));
            String[] galleryData = _gallery.split("/");
            if(galleryData == null || galleryData.length < 2 || galleryData[0] == null || galleryData[1] == null){
                // Fewer than two segments discard the GalleryType already built and return null.
                getLogger().panic("Konnte die Gallery-Daten nicht setzen, da die Input-Daten korrupt waren: " + _gallery);
                res = null;
            }else{
                res.setGalleryId(galleryData[0]).setInitPictureId(galleryData[1]);
            }
        }

        return res;
    }
}
