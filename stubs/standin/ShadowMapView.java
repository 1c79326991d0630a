/*
 * Stand-in for Google Maps, whose renderer and Play services can't be had here: a Robolectric shadow of
 * MapView (registered in robolectric.properties). Its lifecycle calls do nothing; getMapAsync hands out
 * a GoogleMap over a map delegate made with java.lang.reflect.Proxy. The map keeps a camera position,
 * applies the camera updates that CameraUpdateFactory makes, fires the camera listeners, finishes
 * animations at once, and keeps its map type and the markers on it. Other calls return defaults.
 */
package standin;

import android.os.Bundle;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzd;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.internal.zzt;
import com.google.android.gms.maps.internal.zzv;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
    /** The map of the MapView that was attached last. */
    public static StandInMap map;
    private StandInMap own;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (own == null) own = new StandInMap();
        map = own;
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                (p, m, a) -> ObjectWrapper.wrap(new Object[]{m.getName(), a})));
        // The callback always runs synchronously inside getMapAsync, even before onCreate, whereas
        // the real MapView delivers it only once onCreate has created the map.
        callback.onMapReady(new GoogleMap(own.delegate));
    }

    @Implementation protected void onCreate(Bundle state) {}
    @Implementation protected void onStart() {}
    @Implementation protected void onResume() {}
    @Implementation protected void onPause() {}
    @Implementation protected void onStop() {}
    @Implementation protected void onDestroy() {}
    @Implementation protected void onLowMemory() {}
    @Implementation protected void onSaveInstanceState(Bundle state) {}

    public static class StandInMap implements InvocationHandler {
        public CameraPosition position = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
        public int mapType = GoogleMap.MAP_TYPE_NORMAL;
        public final List<MarkerOptions> markers = new ArrayList<>();
        private final HashMap<String, Object> listeners = new HashMap<>();
        final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this);

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            switch (name) {
                case "getCameraPosition":
                    return position;
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    move(ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    Object callback = a[a.length - 1];
                    if (callback instanceof zzd) ((zzd) callback).zzc(); // onFinish
                    return null;
                case "setMapType":
                    mapType = (Integer) a[0];
                    return null;
                case "getMapType":
                    return mapType;
                case "addMarker":
                    return marker((MarkerOptions) a[0]);
                // Each call returns a fresh UI settings delegate whose setters are ignored and
                // whose getters return false, whereas the real UiSettings remember each setting,
                // such as zoom controls and gestures.
                case "getUiSettings":
                    return proxy(IUiSettingsDelegate.class, StandInMap::defaults);
                default:
                    if (name.startsWith("setOn")) listeners.put(name, a[0]);
                    return defaults(p, m, a);
            }
        }

        private void move(Object update) throws Exception {
            String kind = (String) ((Object[]) update)[0];
            Object[] args = (Object[]) ((Object[]) update)[1];
            switch (kind) {
                case "newCameraPosition":
                    position = (CameraPosition) args[0];
                    break;
                case "newLatLngZoom":
                    position = new CameraPosition((LatLng) args[0], (Float) args[1], position.tilt, position.bearing);
                    break;
                // Zoom from newLatLngZoom and zoomTo is stored as given, without the clamping to
                // the minimum and maximum zoom level that the real map applies.
                case "zoomTo":
                    position = new CameraPosition(position.target, (Float) args[0], position.tilt, position.bearing);
                    break;
                default:
                    // Any other camera update, such as scrolling, zooming in or fitting bounds,
                    // throws here, while the real map applies it.
                    throw new UnsupportedOperationException("map stand-in: " + kind);
            }
            Object started = listeners.get("setOnCameraMoveStartedListener");
            if (started != null) ((zzv) started).zzb(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            Object moving = listeners.get("setOnCameraMoveListener");
            if (moving != null) ((zzt) moving).zzb();
            Object changed = listeners.get("setOnCameraChangeListener");
            if (changed != null) ((zzn) changed).zzb(position);
            Object idle = listeners.get("setOnCameraIdleListener");
            if (idle != null) ((zzp) idle).zzb();
        }

        // A marker delegate over its options: remove, position and title; the rest defaults.
        private zzaj marker(MarkerOptions options) {
            markers.add(options);
            return proxy(zzaj.class, (p, m, a) -> {
                switch (m.getName()) {
                    case "zzo": markers.remove(options); return null;
                    case "zzj": return options.getPosition();
                    case "zzw": options.position((LatLng) a[0]); return null;
                    case "zzm": return options.getTitle();
                    case "zzA": options.title((String) a[0]); return null;
                    case "zzE": return p == a[0];
                    case "zzg": return System.identityHashCode(p);
                    default: return defaults(p, m, a);
                }
            });
        }

        private static Object defaults(Object p, Method m, Object[] a) {
            switch (m.getName()) {
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return "map stand-in " + m.getDeclaringClass().getSimpleName();
            }
            Class<?> type = m.getReturnType();
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            return null;
        }
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
