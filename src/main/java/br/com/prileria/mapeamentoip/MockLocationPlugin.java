/*
 * Tells web code whether the device's latest location fix came from a mock provider. iniciar
 * checks permission, seeds state from each enabled provider's last known fix, then subscribes for
 * updates. onLocationChanged passes each fix to registrar, which overwrites the two volatile
 * fields that status reads. Until a fix arrives, status reports no reading. Updates are removed
 * when the plugin is destroyed.
 */
package br.com.prileria.mapeamentoip;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MockLocation")
public class MockLocationPlugin extends Plugin implements LocationListener {

    private LocationManager locationManager;
    /**
     * Null means no fix yet, which status reports as disponivel false; volatile so plugin calls
     * see values written by the listener.
     */
    private volatile Boolean ultimoSimulado = null;
    /**
     * Fix time from Location.getTime, in epoch milliseconds; 0 until the first fix.
     */
    private volatile long ultimoTs = 0L;
    private boolean escutando = false;

    /**
     * Começa a escutar localização.
     */
    @PluginMethod
    public void iniciar(PluginCall call) {
        if (!temPermissao()) {
            call.reject("sem_permissao_localizacao");
            return;
        }
        // A repeat call resolves without subscribing again, so the listener is never registered
        // twice.
        if (escutando) {
            call.resolve();
            return;
        }

        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            call.reject("sem_location_manager");
            return;
        }

        try {
            // A disabled provider is skipped.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Lê a última posição conhecida pra já bater o estado, e depois pede atualizações.
                    Location ultima = locationManager.getLastKnownLocation(provider);
                    if (ultima != null) {
                        registrar(ultima);
                    }
                    // Asks for updates every 5000 ms with no minimum distance, delivered on the
                    // main thread; both providers feed one listener, so the latest fix from either
                    // wins.
                    locationManager.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper());
                }
            }
            escutando = true;
            call.resolve();
        } catch (SecurityException e) {
            // Thrown if permission is revoked between the check and these calls.
            call.reject("sem_permissao_localizacao", e);
        }
    }

    /**
     * Estado atual: se já houve leitura, se é simulada e quando foi.
     */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("disponivel", ultimoSimulado != null);
        // Unboxes only when non-null, avoiding a NullPointerException before the first fix.
        ret.put("simulado", ultimoSimulado != null && ultimoSimulado);
        ret.put("ts", ultimoTs);
        call.resolve(ret);
    }

    @Override
    protected void handleOnDestroy() {
        // Resetting escutando lets a later iniciar subscribe again.
        if (locationManager != null && escutando) {
            locationManager.removeUpdates(this);
            escutando = false;
        }
    }

    private boolean temPermissao() {
        Context ctx = getContext();
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void registrar(Location loc) {
        ultimoSimulado = ehSimulada(loc);
        ultimoTs = loc.getTime();
    }

    @SuppressWarnings("deprecation")
    private static boolean ehSimulada(Location loc) {
        // Android 12 added isMock; older releases use the deprecated isFromMockProvider, hence the
        // suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return loc.isMock();
        }
        return loc.isFromMockProvider();
    }

    // ---- LocationListener ----

    @Override
    public void onLocationChanged(Location location) {
        registrar(location);
    }

    /**
     * Provider changes are ignored, so the last recorded state stays until a new fix arrives.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
