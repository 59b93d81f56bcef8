/*
 * Registers the MockLocation plugin before super.onCreate starts the Capacitor bridge that exposes
 * it to web code.
 */
package br.com.prileria.mapeamentoip;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MockLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
