/*
 * Lists each bonded Bluetooth device as a two-line row of name and address, and keeps the
 * addresses in a second list filled in the same order. A tap looks up the address at the tapped
 * position, returns it as the result and closes the activity.
 */
package ibc.mobile.aispilot;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices. The one picked is returned as RESULT_OK with its MAC
 * address in EXTRA_DEVICE_ADDRESS.
 */
public class BluetoothGPSList extends ListActivity {

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Filled in the same loop as the adapter, so index n here is the address of row n.
     */
    private final List<String> addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            adapter.add(device.getName() + "\n" + device.getAddress());
            addresses.add(device.getAddress());
        }
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // The tapped position indexes this list directly, because both lists got one entry per
        // device in the same order.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }
}
