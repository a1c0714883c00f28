/*
 * Drives BleToolsWXMosdule from a script. run reads each line of the file named by the calls
 * system property. call then either acts on the simulated world (adds a peripheral, pushes a
 * notification, switches Bluetooth) or invokes the module method of that name by reflection. Every
 * callback and return value goes through answer, which prints it and appends it to answers, so
 * tests can read the results in order. After each line the main looper is run dry, so a line's
 * delayed work ends before the next line starts.
 */
package com.clj.fastble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.peripheral.ShadowPeripheral;
import com.clj.fastble.utils.HexUtil;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the Weex host's part under Robolectric: a page's activity with Bluetooth on, fine location granted
 * and GPS on, the module made as Weex makes it, and the lines of the file named by -Dcalls= (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class BleToolsExample {

    /** What came back, in order. */
    final List<String> answers = new ArrayList<>();
    Activity activity;
    BleToolsWXMosdule module;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        module = new BleToolsWXMosdule();
        // The module is given a Weex instance built on the test activity, as the Weex host would
        // do.
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    @After
    public void stop() {
        module.destroy();
    }

    @Test
    public void run() throws Exception {
        // Without -Dcalls the property is null and Paths.get throws, so this test cannot run
        // without it.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            call(line);
        }
    }

    void call(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+");
        // Blank lines and lines starting with # are skipped, without running the looper.
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        } else if (words[0].equals("device")) {
            ShadowPeripheral.add(args[0], args[1], args[2], args[3]);
        } else if (words[0].equals("notify")) {
            ShadowPeripheral.notify(args[0], HexUtil.hexStringToBytes(args[1]));
        } else if (words[0].equals("bluetooth")) {
            // Only the word on enables Bluetooth; any other word disables it.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(args[0].equals("on"));
        } else {
            invoke(words[0], rest);
        }
        // Runs every queued main-looper task, delayed ones included, so scan time-outs and device
        // answers land before the next line.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    private void invoke(String name, String rest) throws Exception {
        // The first public method with the name is used; with overloads, which one comes first is
        // not fixed.
        for (Method method : BleToolsWXMosdule.class.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A JSONObject parameter gets the rest parsed (an empty object when there is
                // none), a String gets the raw rest, and any other parameter is taken to be a
                // JSCallback that records its answers under the method's name.
                if (types[i] == JSONObject.class) {
                    values[i] = rest.isEmpty() ? new JSONObject() : JSON.parseObject(rest);
                } else if (types[i] == String.class) {
                    values[i] = rest;
                } else {
                    values[i] = (JSCallback) data -> answer(name, data);
                }
            }
            Object returned = method.invoke(module, values);
            // Return values count as answers, so a method that both returns and calls back gives
            // two.
            if (method.getReturnType() != void.class) {
                answer(name, returned);
            }
            return;
        }
        answer(name, "no such method");
    }

    private void answer(String name, Object data) {
        System.out.println(name + " -> " + data);
        answers.add(String.valueOf(data));
    }
}
