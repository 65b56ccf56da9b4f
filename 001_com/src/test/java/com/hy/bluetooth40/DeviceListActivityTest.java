package com.hy.bluetooth40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.HyKeyStandIn;

/** The device-scan screen lists a key found by the LE scan and returns the picked address. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void listsScannedKeyAndReturnsItsAddressWhenClicked() throws Exception {
        HyKeyStandIn key = new HyKeyStandIn("C0:FF:EE:00:00:02", "HY-KEY", "HY2024000124", "123456");
        key.attach();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity activity = controller.get();
        // Two advertisements from one address must give one row, and that row must show the later
        // RSSI, -58, not the first.
        key.advertise(-60);
        key.advertise(-58);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lv_bluetooth_devices);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("HY-KEY", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("C0:FF:EE:00:00:02", ((TextView) row.findViewById(R.id.address)).getText().toString());
        assertEquals("Rssi = -58", ((TextView) row.findViewById(R.id.state)).getText().toString());
        // With a device listed, the status view is expected to be GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.status_view).getVisibility());
        // Clicking row 0 must finish the screen with RESULT_OK and put the row's address under
        // BluetoothDevice.EXTRA_DEVICE.
        list.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("C0:FF:EE:00:00:02", shadowOf(activity).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
    }
}
