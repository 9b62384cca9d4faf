/*
 * Holds a list of Layer objects. getMyLayers returns the live list itself, so whatever callers add
 * or remove changes what hasLayer reports.
 */
package de.pelsavia.framework.module.ereader.ui;

import de.pelsavia.framework.utility.BasicClass;

import java.util.ArrayList;
import java.util.List;

public class InteractiveLayerContainer extends BasicClass {
    private List<Layer> myLayers = null;

    public InteractiveLayerContainer() {
        super();
        myLayers = new ArrayList<>();
    }

    public boolean hasLayer() {
        return myLayers.size() > 0;
    }

    public List<Layer> getMyLayers() {
        return myLayers;
    }

}
