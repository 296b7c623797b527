/*
 * Stand-in for the map clustering utility that goes with Google Play services' Maps: keeps items
 * and groups them for the current zoom. The world is projected by Web Mercator, 256 dp wide at zoom
 * 0 and twice as wide at each zoom step, and cut into squares of 50 dp: the items in one square
 * form one cluster. Clustering runs on cluster() and again whenever the camera comes to rest; the
 * renderer then replaces its markers.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener {
    private static final double CELL_DP = 50;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /** The old renderer's markers are taken off the map. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.emptyList());
        this.renderer = renderer;
    }

    /** Takes effect on the next cluster(). */
    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    /** Takes effect on the next cluster(). */
    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        double cells = 256 * Math.pow(2, map.getCameraPosition().zoom) / CELL_DP;
        Map<String, List<T>> squares = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
            long column = (long) Math.floor((p.longitude + 180) / 360 * cells);
            long row = (long) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * cells);
            List<T> square = squares.get(column + ":" + row);
            if (square == null) squares.put(column + ":" + row, square = new ArrayList<>());
            square.add(item);
        }
        List<Cluster<T>> clusters = new ArrayList<>();
        for (List<T> square : squares.values()) clusters.add(new Cluster<>(square));
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }
}
