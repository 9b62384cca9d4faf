package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.pelsavia.webapp.fnp.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Eine Erweiterung der Klasse BaseLayer
 *
 * Zeigt das Ressort-Inhaltsverzeichnis an und kann geöffnet und geschlossen werden.
 */
public class IndexLayer extends BaseLayer {

    // Close Button
    private ImageView closeButton = null;

    // Bereitet die Anzeige für die einzelnen Einträge
    private ListView listView = null;

    /**
     * Parallel lists: the same index holds the key and the name of one map entry, in ascending key
     * order.
     */
    private ArrayList<Integer> ressortNumberArray = null;
    private ArrayList<String> ressortNameArray = null;

    // Bereitet die Liste vor
    private MyListAdapter adapter = null;


    /**
     * The keys are the values passed to moveToThisPage when a row is clicked; the names are the
     * row titles.
     */
    private TreeMap<Integer, String> ressortIndexMap = null;

    private EreaderFlipController eC = null;

    /**
     * The fields must be assigned before init runs, because init reads ressortIndexMap and fills
     * both lists.
     */
    public IndexLayer(Context context, String url, EreaderFlipController ereader, TreeMap<Integer, String> forNewIndex)  {
        super(context);
        ressortIndexMap = forNewIndex;
        ressortNumberArray = new ArrayList<>();

        ressortNameArray = new ArrayList<>();
        eC = ereader;
        init(context, null, -1);


    }

    /**
     * Setzt Tag und Id, bereitet die Daten vor und inflated das Layout.
     *
     * @param context Context
     * @param attrs Attributs
     * @param defStyle Style
     */
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // Setzt Tag und Id des Indexlayers
        this.setTag(context.getResources().getString(R.string.index));
        // R.string.index_id must hold a plain integer, otherwise parseInt throws and the layer is
        // not built.
        this.setId(Integer.parseInt(context.getResources().getString(R.string.index_id)));
        // Bereite die Map so vor das man damit arbeiten kann.
        prepareRessortIndexMap(ressortIndexMap);

        // Hier wird der Adapter initialisiert
        adapter = new MyListAdapter(ressortIndexMap.size());

        // Inflated das Layout
        inflateLayout(R.layout.epaper_index);

    }

    /**
     * Ruft die Hilfsfunkktion auf
     * Initialisiert CloseButton Listview und setzt den Adapter
     *
     * @param id Layout ID
     */
    @Override
    protected void inflateLayout(int id) {
        // The layout has to be inflated first, or the findViewById calls below return null.
        super.inflateLayout(id);

        // Hier erfolgen die notwendigen Initialisierungen.
        closeButton = findViewById(R.id.epaper_layer_header_closebutton);
        TextView txt = findViewById(R.id.epaper_layer_header_title);
        txt.setText(txt.getResources().getString(R.string.layer_index_header));
        eC.getActivity().getUiHelper().showView(txt);

        listView = findViewById(R.id.index_listview);


        // The adapter was created in init before inflateLayout was called, so it is set here.
        listView.setAdapter(adapter);

        closeButton.setOnClickListener((a) -> this.closeAndResetting());


    }

    /**
     * Erstellt zwei Arrays mit Name und Nummern für die einzelnen Ressorts
     * @param myRessortIndexMap TreeMap<Integer, String> Beinhaltet die Zuordnung von Einträgen zu Namen
     */
    private void prepareRessortIndexMap(TreeMap<Integer, String> myRessortIndexMap) {
        // A TreeMap iterates in ascending key order, so the rows appear sorted by key.
        for (Map.Entry<Integer, String> pairs : myRessortIndexMap.entrySet()) {
            ressortNameArray.add(pairs.getValue());
            ressortNumberArray.add(pairs.getKey());
        }

    }

    /**
     * Schliesst den IndexLayer und setzt alle Ressourcen auf null
     */
    @Override
    public void closeAndResetting() {
        // Blendet den Layer aus
        this.setVisibility(View.GONE);

        // Aktiviert die interaktiven Layer wieder
        eC.enableInteractiveLayer();

        // Setzt alle Objekte auf null
        closeButton = null;
        // After this the instance is not reusable: getView skips binding text once the lists are
        // null.
        listView = null;
        adapter = null;

        ressortNameArray = null;
        ressortNumberArray = null;
        ressortIndexMap = null;


        // Dropping the reference in the main layer means the next opening needs a new IndexLayer.
        eC.getMainEreaderLayer().setIndexLayer(null);

        super.closeAndResetting();

    }

    /**
     * Fügt das Layout dem Elternlayout hinzu
     */
    @Override
    public void initLayoutToAdd() {
        super.addLayoutToParent(eC, R.id.epaper_index_wrapper);
    }

    /**
     * Der Listen Adapter for das Index Layer
     *
     * Siehe ListAdapter
     *
     */
    public class MyListAdapter implements ListAdapter {
        /**
         * Die Liste für alle Items
         */
        public final ArrayList<ListViewHolder> allItems = new ArrayList<>();
        /**
         * Fixed at construction: later changes to the map are not reflected in getCount.
         */
        private int size = 0;


        /**
         * Standard Constructor
         */
        private MyListAdapter() {

        }

        /**
         * Baut den Listadapter mit der Anzahl der Einträge
         * @param size int Anzahl der Indizes
         */
        public MyListAdapter(int size) {
            // Observers are never stored, so the ListView gets no change notifications; the count
            // must be right from the start.
            this.size = size;
        }

        /**
         * Returns the number of types of Views that will be created by
         * {@link #getView}. Each type represents a set of views that can be
         * converted in {@link #getView}. If the adapter always returns the same
         * type of View for all items, this method should return 1.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Get the type of View that will be created by
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Register an observer that is called when changes happen to the data used by this adapter.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        /**
         * Unregister an observer that has previously been registered with this
         * adapter via {@link #registerDataSetObserver}.
         *
         * @param observer the object to unregister.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            return size;
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         * @return The data at the specified position.
         */
        @Override
        public ListViewHolder getItem(int position) {
            // The newest holder rendered for this position, or null if the row was never rendered.
            for (int i = allItems.size() - 1; i >= 0; i--) {
                if (allItems.get(i).position == position) {
                    return allItems.get(i);
                }
            }
            return null;
        }

        /**
         * Item database not used return 0
         *
         * @param position Unused
         * @return 0
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Wether the item ids are stable
         *
         * @return true
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Get a View that displays the data at the specified position in the data set. You can either
         * create a View manually or inflate it from an XML layout file.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is; only a missing one is inflated.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so layout parameters from the item layout root are
                // not applied.
                v = vi.inflate(R.layout.epaper_index_item, null);

            }

            // A new holder is created on every call, also for recycled views, and replaces the
            // view's tag.
            final ListViewHolder holder = new ListViewHolder();
            int temp;
            // Bereitet die Items vor.
            try {
                holder.view = v;
                holder.ressortName = v.findViewById(R.id.list_ressortname);
                holder.ressortNumber = v.findViewById(R.id.list_ressortnummer);
                holder.position = position;

                // Both lists are null after closeAndResetting; the row then keeps whatever text it
                // showed before.
                if (ressortNameArray != null && ressortNumberArray != null) {

                    holder.ressortName.setText(ressortNameArray.get(position));
                    // The shown number gets the panorama correction, while the click below uses
                    // the raw key.
                    temp = getActualRessortNumber(ressortNumberArray.get(position));
                    String anzuzeigend = String.valueOf(temp);
                    holder.ressortNumber.setText(getContext().getResources().getString(R.string.index_seite) + " " + anzuzeigend);
                }
                // Fügt die Items hinzu
                v.setTag(holder);
                // allItems grows in the order getView is called, once per call, not once per
                // position.
                allItems.add(holder);
            } catch (Exception e) {
                // Any failure while binding is only logged; the view is still returned and gets
                // its click listener.
                getLogger().error(e);
            }

            // Jumps to the raw key of this row in the current epaper, then closes the index.
            v.setOnClickListener(c ->
            {
                // Springt zur gewählten Seite
                eC.moveToThisPage(eC.getEcontroller().getMcurrent(), ressortNumberArray.get(holder.position));

                closeAndResetting();
            });
            return v;

        }

        /**
         * Errechnet die tatsächliche Nummer die angezeigt werden muss.
         *
         * @param inputRessortNumber int Startwert
         * @return int Korrigierter Wert
         */
        private int getActualRessortNumber(int inputRessortNumber) {
            // Counts the panorama pages with numbers from 1 up to inputRessortNumber - 1 and adds
            // them. Example: input 5 with pages 2 and 4 marked "true" gives 5 + 2 = 7. Inputs of 1
            // or less come back unchanged.
            int i = 1;
            Map<Integer, String> mapForPanorama;
            try {
                mapForPanorama = eC.getEcontroller().getEpaper().getEpaperData().getIsPanorama();
            } catch (Exception e) {
                // Without panorama data the raw number is shown.
                getLogger().panic(e);
                return inputRessortNumber;
            }
            int pagecounter = 0;

            // Es wird eine Seite drauf gezählt wenn es sich um eine Panorama Seite handelt.
            while (i < inputRessortNumber) {
                // Every page number below the input must be present in the map; a missing one
                // throws and the exception reaches getView's catch. Only the exact string "true"
                // counts.
                if (mapForPanorama.get(i).equals(String.valueOf(true))) {
                    pagecounter++;
                }
                i++;
            }

            inputRessortNumber += pagecounter;


            return inputRessortNumber;
        }

        /**
         * Ist der Adapter leer?
         *
         * @return boolean true wenn 0
         */
        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        /**
         * Are all items in this ListAdapter enabled? If yes it means all items
         * are selectable and clickable.
         * <p>
         * If all items are NOT enabled, this also means that no divider lines
         * should be drawn on the ListView.
         * <p>
         * Internal note: This differs from {@link #isEnabled(int position)} in
         * that the other one is used to query individual items whereas this
         * method is used by ListView to determine whether all items are enabled
         * in order to optimize drawing.
         *
         * @return True if all items are enabled, else otherwise.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Returns true if the item at the specified position is not a separator.
         * (A separator is a non-selectable, non-clickable item).
         *
         * @param position Index of the item
         * @return True if the item is not a separator
         * @see #areAllItemsEnabled()
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

    }

    /**
     * Halted die Daten die in den einzelnen ListIems abgespeichert sind
     */
    public static class ListViewHolder {
        /**
         * Der Name des Ressorts
         */
        public TextView ressortName;
        /**
         * Die Ressortnummer
         */
        public TextView ressortNumber;
        /**
         * Das ListItem
         */
        public View view;

        /**
         * Position des Eintrags in der Liste
         */
        public int position;

    }
}
