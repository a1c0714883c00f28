/*
 * Tests each public job of BleToolsWXMosdule through the same script host as BleToolsExample, with
 * two simulated peripherals, A and B, added before each test. call runs one script line and
 * returns the latest answer it produced. click presses a button of the newest dialog, and gatts
 * and written inspect the Robolectric shadows of the links the module opened. Expected answers are
 * compared as exact JSON text, so status and data fix both the field order and the module's
 * messages.
 */
package com.clj.fastble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.peripheral.ShadowPeripheral;
import com.clj.fastble.utils.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Each of the module's jobs, with the devices in range. */
@RunWith(RobolectricTestRunner.class)
public class BleToolsWXMosduleTest {

    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";

    /**
     * Reused for its start, stop and call; its own run method is not run here.
     */
    private final BleToolsExample host = new BleToolsExample();

    @Before
    public void start() {
        // host.start must run first so that the activity, permissions and module exist before the
        // peripherals are added.
        host.start();
        ShadowPeripheral.add(A, "Scale", "M1", "R2");
        ShadowPeripheral.add(B, "Band", "M3", "R4");
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The last answer that the line gave, or null for none. */
    private String call(String line) throws Exception {
        // Comparing the count tells a line that answered nothing apart from one whose answer
        // equals the previous one.
        int before = host.answers.size();
        host.call(line);
        return host.answers.size() > before ? last() : null;
    }

    private String last() {
        return host.answers.get(host.answers.size() - 1);
    }

    private String click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle runs the tasks the click queued, so the module's answer is recorded before last
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return last();
    }

    private static String status(String code, String msg) {
        // Field order matters because answers are compared as text: code first, then msg.
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}";
    }

    private static String data(String hex) {
        return "{\"code\":\"202\",\"data\":\"" + hex + "\",\"msg\":\"连接成功\"}";
    }

    /**
     * Scans first, then connects to A and requires the success answer.
     */
    private void connect() throws Exception {
        call("getBleList {time:1000}");
        assertEquals(status("200", "连接成功"), call("clickToConnect {deviceId:'" + A + "'}"));
    }

    private List<BluetoothGatt> gatts(String address) {
        // One BluetoothGatt per connectGatt call, oldest first; in these tests link 0 is the
        // device link and link 1 the one bleOtaOpen opened.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
    }

    /** What the device's link number link last received. */
    private String written(int link) {
        // Hex without spaces; for example, 0102.
        return HexUtil.formatHexString(shadowOf(gatts(A).get(link)).getLatestWrittenBytes(), false);
    }

    /** Starts an update without running the main looper, so that no packet past the first is acknowledged. */
    private void update(String path) {
        // Called directly rather than through host.call, which would run the looper and let every
        // packet be acknowledged. The callback records answers without printing them.
        host.module.bleOtaUpdate(JSON.parseObject("{path:'" + path + "'}"), data -> host.answers.add((String) data));
    }

    @Test
    public void initBleAnswersByBluetoothGpsAndLocationPermission() throws Exception {
        assertEquals(status("200", "成功"), call("initBLE"));
        call("bluetooth off");
        assertEquals(status("400", "蓝牙初始化失败，请检查蓝牙状态"), call("initBLE"));
        call("bluetooth on");
        LocationManager location = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off there is no answer yet because a dialog waits: its negative button gives
        // 200, while the positive one gives 400.
        assertNull(call("initBLE"));
        assertEquals(status("200", "成功"), click(DialogInterface.BUTTON_NEGATIVE));
        call("initBLE");
        assertEquals(status("400", "蓝牙初始化失败，请检查蓝牙状态"), click(DialogInterface.BUTTON_POSITIVE));
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A denied location permission answers 400 and requests the permission again.
        assertEquals(status("400", "定位权限未授予"), call("initBLE"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void getBleListListsEachDeviceOnceEvenAfterAnotherScan() throws Exception {
        call("getBleList {time:1000}");
        // The second scan must not add the devices again, so there are still two entries.
        JSONObject list = JSON.parseObject(call("getBleList {time:1000}"));
        assertEquals("200", list.getString("code"));
        assertEquals(2, list.getJSONArray("list").size());
        assertTrue(list.toString().contains("{\"address\":\"" + A + "\",\"name\":\"Scale\"}"));
    }

    @Test
    public void clickToConnectLinksAndReportsTheLaterDisconnect() throws Exception {
        // An address that no peripheral has fails at once.
        assertEquals(status("400", "连接失败"), call("clickToConnect {deviceId:'AA:BB:CC:DD:EE:99'}"));
        connect();
        // The peripheral ends the link; idle delivers the disconnect, which is answered with code
        // 100.
        shadowOf(gatts(A).get(0)).notifyDisconnection(A);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status("100", "连接断开了"), last());
    }

    @Test
    public void openNotifyAnswersEachNotificationOrFailsWithoutLink() throws Exception {
        assertEquals(status("400", "打开通知失败"), call("openNotify"));
        connect();
        call("openNotify");
        assertEquals(data("01 02"), call("notify " + A + " 0102"));
    }

    @Test
    public void openNotifyNewKeepsTheLatestUntilCleared() throws Exception {
        connect();
        // openNotifyNew answers nothing; notifications are kept for returnNotifyData, and only the
        // latest, 0b, survives.
        assertNull(call("openNotifyNew"));
        call("notify " + A + " 0a");
        call("notify " + A + " 0b");
        assertEquals(data("0b"), call("returnNotifyData"));
        assertEquals(status("200", "清零成功"), call("clearNotify"));
        // After clearNotify the stored data is the empty string.
        assertEquals("", call("returnNotifyData"));
    }

    @Test
    public void openNotifyReturnAnswersAndKeepsEachNotification() throws Exception {
        connect();
        call("openNotifyReturn");
        assertEquals(data("0a"), call("notify " + A + " 0a"));
        assertEquals(data("0a"), call("returnNotifyData"));
    }

    @Test
    public void inputOrderWritesTheCodesAndClearsOnCommand() throws Exception {
        connect();
        // The codes are hex text and reach the device as those bytes.
        assertEquals("write success", call("inputOrder {codes:'0102'}"));
        assertEquals("0102", written(0));
        call("openNotifyNew");
        call("notify " + A + " 0a");
        // This code answers as clearNotify does and empties the stored notification; empty codes
        // fail.
        assertEquals(status("200", "清零成功"), call("inputOrder {codes:'04028200'}"));
        assertEquals("", call("returnNotifyData"));
        assertEquals(status("400", "指令发送失败"), call("inputOrder {codes:''}"));
    }

    @Test
    public void readBleVersionReadsModelOrRevision() throws Exception {
        connect();
        // Type 1 reads the model and type 2 the revision given in start, each answered as spaced
        // hex.
        assertEquals(status("200", "4d 31"), call("readBleVersion {type:'1'}"));
        assertEquals(status("200", "52 32"), call("readBleVersion {type:'2'}"));
    }

    @Test
    public void heartRateConnectsNotifiesAndDisconnects() throws Exception {
        call("getBleList {time:1000}");
        assertEquals(status("200", "连接成功"), call("clickToConnectHeartRate {deviceId:'" + B + "'}"));
        call("openHRNotify");
        assertEquals(data("48"), call("notify " + B + " 48"));
        call("onHRDisConnect");
        assertEquals(status("100", "断开了"), last());
        // The heart-rate link to B must end closed, not only disconnected.
        assertTrue(shadowOf(gatts(B).get(0)).isClosed());
    }

    @Test
    public void onDisConnectEndsTheDeviceAndItsOtaLink() throws Exception {
        connect();
        call("bleOtaOpen");
        call("onDisConnect");
        // onDisConnect answers twice: first its own success, then the disconnect report.
        assertEquals(status("200", "断开成功"), host.answers.get(host.answers.size() - 2));
        assertEquals(status("100", "断开了"), last());
        assertTrue(shadowOf(gatts(A).get(0)).isClosed() && shadowOf(gatts(A).get(1)).isClosed());
    }

    @Test
    public void otaSendsTheFirmwareInIndexedPackets() throws Exception {
        File firmware = File.createTempFile("firmware", ".bin");
        // 18 bytes make two packets: 16 bytes, then 2.
        Files.write(firmware.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18});
        assertEquals(status("400", "设备未连接"), call("bleOtaOpen"));
        connect();
        assertEquals(status("200", "打开蓝牙ota升级"), call("bleOtaOpen"));
        // A path with no file answers code 202.
        assertEquals(status("202", "firmware null"), call("bleOtaUpdate {path:'" + firmware + ".missing'}"));
        update(firmware.getPath());
        assertEquals(status("200", "蓝牙ota升级"), last());
        // The first packet is index 00 00, then bytes 1 to 16.
        assertEquals("00000102030405060708090a0b0c0d0e0f10", written(1));
        // idle delivers the write answer, which sends the second packet: index 01 00, then bytes
        // 17 and 18 (0x11, 0x12).
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01001112", written(1));
        // Both packets were acknowledged: 2 * 100 / 2 = 100.
        assertEquals(status("200", "100"), call("bleOtaUpdatePrograss"));
    }

    @Test
    public void otaStopsWhenAWriteFails() throws Exception {
        connect();
        call("bleOtaOpen");
        update("examples/firmware.bin");
        // Writes fail from here, so the update stops and progress keeps the share acknowledged
        // before the failure, which is below 100.
        shadowOf(gatts(A).get(1)).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status("200", "33"), call("bleOtaUpdatePrograss"));
    }

    @Test
    public void closeActClosesEveryLinkAndClearsTheModule() throws Exception {
        connect();
        call("clickToConnectHeartRate {deviceId:'" + B + "'}");
        call("closeAct");
        assertTrue(shadowOf(gatts(A).get(0)).isClosed() && shadowOf(gatts(B).get(0)).isClosed());
        // closeAct also empties the module's device lists.
        assertTrue(host.module.bleDeviceList.isEmpty() && host.module.devicelists.isEmpty());
    }

    @Test
    public void asciiToStringSpellsTheCodes() throws Exception {
        // Each comma-separated code becomes one character: 72 is H and 105 is i.
        assertEquals("Hi", call("asciiToString 72,105"));
    }
}
