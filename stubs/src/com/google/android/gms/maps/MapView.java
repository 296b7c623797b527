/*
 * Stand-in for Google Play services' Maps, which is drawn by the Play services host program on a
 * phone and does not exist here. This view draws plainly what its GoogleMap holds: a plain
 * background and each marker (its icon centred on the point, or a dot without one), placed by Web
 * Mercator around the camera target at the camera zoom, 256 dp for the whole world at zoom 0. The
 * camera is kept in the saved state bundle.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.rgb(219, 68, 55));
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("zoom")) {
            map.setCamera(new LatLng(savedInstanceState.getDouble("latitude"), savedInstanceState.getDouble("longitude")),
                    savedInstanceState.getFloat("zoom"));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble("latitude", camera.target.latitude);
        outState.putDouble("longitude", camera.target.longitude);
        outState.putFloat("zoom", camera.zoom);
    }

    // Nothing runs in the background here, so there is nothing to start, stop or free.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /** Drops a map callback still pending. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Hands the map over on the main looper, after the caller returns. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    private double worldSize(float zoom) {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double worldX(LatLng latLng, double worldSize) {
        return (latLng.longitude + 180) / 360 * worldSize;
    }

    private static double worldY(LatLng latLng, double worldSize) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latLng.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(229, 227, 223));
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double left = worldX(camera.target, size) - getWidth() / 2.0;
        double top = worldY(camera.target, size) - getHeight() / 2.0;
        float radius = 5 * getResources().getDisplayMetrics().density;

        List<Marker> markers = new ArrayList<>(map.getMarkers());
        markers.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (Marker marker : markers) {
            float x = (float) (worldX(marker.getPosition(), size) - left);
            float y = (float) (worldY(marker.getPosition(), size) - top);
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon != null)
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
            else
                canvas.drawCircle(x, y, radius, dotPaint);
        }
    }
}
