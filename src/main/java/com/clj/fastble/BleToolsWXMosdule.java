/*
 * Exposes Bluetooth Low Energy operations to JavaScript pages through @JSMethod entry points, each
 * answering through a JSCallback with a small JSON status string built by getStatus. The usual
 * order is initBLE for setup and the adapter and location checks, then getBleList for a timed scan
 * that fills bleDeviceList. Next comes clickToConnect or clickToConnectHeartRate, which pick a
 * scanned device by address and connect to it. Notify, write and read calls then use the service
 * and characteristic UUID strings that the connect callbacks record in shared fields, so a connect
 * must succeed first. Firmware update goes through a separate Device object created on connect,
 * linked by bleOtaOpen and started by bleOtaUpdate, while deviceCallback records link state and
 * progress.
 */
package com.clj.fastble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.otable.Device;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Teardown happens in destroy, which JS can also reach through closeAct. After it every cached
 * device and UUID is reset, so a new session needs initBLE and a fresh scan.
 */
public class BleToolsWXMosdule extends WXSDKEngine.DestroyableModule {

    /**
     * Request code handed to ActivityCompat.requestPermissions. The permission result is not
     * awaited here: JS gets a failure status at once.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Keys read from the options JSON sent by JS: device address, hex command string, firmware
     * file path, read selector and the scan timeout passed to setScanTimeOut.
     */
    public String ADDRESS = "deviceId";
    public String WRITEDATA = "codes";
    public String PATH = "path";
    public String TYPE = "type";
    public String TIME = "time";


    UUID uuid;
    /**
     * bleDevice is the target of the main connect, notify, write and read calls.
     * heartRateBleDevice is a second, independent connection used only by the heart-rate methods.
     * Both are set by address lookup in bleDeviceList.
     */
    BleDevice bleDevice,heartRateBleDevice;
    UUID readUuid;

    /**
     * Created in the main connect success callback from the same Android device. Null means there
     * is no OTA target, which bleOtaOpen and bleOtaUpdate check first.
     */
    private Device mDevice;

    /**
     * Latest notification payload as JSON, written by the caching notify callbacks and handed out
     * by returnNotifyData. It is empty until the first notification, and again after clearNotify
     * or after the special command in inputOrder.
     */
    public String jsonString = "";

    /**
     * Changed only by deviceCallback, so it tracks the OTA Device link rather than the BleManager
     * connection. onDisConnect consults it before disconnecting mDevice.
     */
    private int mConnectState = BluetoothProfile.STATE_DISCONNECTED;

    @Override
    public void destroy() {
        BleManager.getInstance().clearCharacterCallback(bleDevice);
        cleanData();
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    /**
     * Empties the scan results and the UUIDs found by both connect paths. Later notify or write
     * calls then have no target until a new connect fills these fields; jsonString and the read
     * UUIDs keep their values.
     */
    private void cleanData(){
        bleDeviceList.clear();
        devicelists.clear();

        uuid = null;
        bleDevice = null;
        heartRateBleDevice= null;
        characteristics = null;
        characteristic = null;
        characteristicHR =null;

        mDevice = null;
        serviceUUID = "";
        writeUUID = "";
        notifyUUID = "";

        mServiceUUID  = "";
        mWriteUUID = "";
        mNotifyUUID = "";


    }

    /**
     * Returns without invoking the callback when the context is not an Activity, because init
     * needs its Application and the permission request needs the Activity. Settings used: one
     * reconnect after 5000 ms, a 20000 ms connect timeout and a 5000 ms operation timeout.
     */
    @JSMethod(uiThread = true)
    public void initBLE(final JSCallback callback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        BleManager.getInstance().init(((Activity) mWXSDKInstance.getContext()).getApplication());
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);

        checkPermissions(callback);
    }

    /**
     * Sends one status on each path. It reports failure when Bluetooth is off, and failure after
     * asking for location permission when that is missing; otherwise onPermissionGranted decides.
     * With one permission in the array the loop runs once.
     */
    private void checkPermissions(JSCallback callback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            callback.invoke(getStatus("400","蓝牙初始化失败，请检查蓝牙状态"));
            return;
        }

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission,callback);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
            callback.invoke(getStatus("400", "定位权限未授予"));
        }
    }

    /**
     * Serializes a code and message pair with fastjson, then strips every backslash from the
     * result, so escape sequences inside the message lose their backslash too. Codes are strings:
     * 200 success, 400 failure, 100 disconnect, and 202 for data or a missing firmware file.
     */
    private String getStatus(String type,String msg) {
        BaseBean baseBean = new BaseBean();
        baseBean.setCode(type);
        baseBean.setMsg(msg);
        return JSON.toJSONString(baseBean).replace("\\", "");
    }

    /**
     * Only the GPS provider is checked, and a missing LocationManager counts as off.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) mWXSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * On Android M and later with GPS off, a non-cancelable dialog appears. Its negative button
     * still reports success. Its positive button opens the location settings screen and reports
     * failure. Below M, or with GPS on, success is reported at once.
     */
    private void onPermissionGranted(String permission,final JSCallback jsCallback) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(mWXSDKInstance.getContext())
                            .setTitle("提示")
                            .setMessage("当前手机扫描蓝牙需要打开定位功能。")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String status = getStatus("200", "成功");
                                            jsCallback.invoke(status);
                                        }
                                    })
                            .setPositiveButton("前往设置",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mWXSDKInstance.getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                            jsCallback.invoke(getStatus("400","蓝牙初始化失败，请检查蓝牙状态"));
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                } else {
                    jsCallback.invoke(getStatus("200", "成功"));
                }
                break;
        }
    }

    /**
     * The time option is parsed with Integer.valueOf inside setScanRule, so a missing or
     * non-numeric value throws before scanning starts. The callback fires once, when the scan
     * ends.
     */
    @JSMethod(uiThread = true)
    public void getBleList(JSONObject options, final JSCallback callback){
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {  return; }

        setScanRule(options.getString(TIME));
        startScan(callback);
    }

    /**
     * When no scanned address matches, bleDevice is left unchanged and startConnect uses whatever
     * it already held.
     */
    @JSMethod(uiThread = true)
    public void clickToConnect(JSONObject options, final JSCallback callback){
        if (!(mWXSDKInstance.getContext() instanceof Activity)) { return; }
        selectDevice(options.getString(ADDRESS));

        //建立连接
        startConnect(callback);

    }

    /**
     * Same flow as clickToConnect, but it fills heartRateBleDevice and runs the heart-rate connect
     * path.
     */
    @JSMethod(uiThread = true)
    public void clickToConnectHeartRate(JSONObject options, final JSCallback callback){
        if (!(mWXSDKInstance.getContext() instanceof Activity)) { return; }
        selectHRDevice(options.getString(ADDRESS));

        //建立连接
        startConnectHeartRate(callback);


    }

    /**
     * Linear search of bleDeviceList by MAC address; the first match wins.
     */
    private void selectHRDevice(String address) {
        for (int i = 0; i < bleDeviceList.size(); i++) {
            BleDevice bleDevice = bleDeviceList.get(i);
            if (bleDevice.getDevice().getAddress().equals(address)) {
                heartRateBleDevice = bleDevice;
                break;
            }
        }
    }


    /**
     * Same lookup as selectHRDevice but fills bleDevice. The loop variable shadows the field,
     * hence this.bleDevice.
     */
    private void selectDevice(String address) {

        for (int i = 0; i < bleDeviceList.size(); i++) {
            BleDevice bleDevice = bleDeviceList.get(i);
            if (bleDevice.getDevice().getAddress().equals(address)) {
                this.bleDevice = bleDevice;
                break;
            }
        }
    }

    /**
     * Only empties the cached payload. Any active notification subscription keeps running and will
     * fill jsonString again.
     */
    @JSMethod(uiThread = false)
    public void clearNotify(JSCallback callback){
        jsonString = "";
        String status = getStatus("200", "清零成功");
        callback.invoke(status);
    }

    /**
     * Subscribes into the jsonString cache, which JS then polls with returnNotifyData. It needs
     * serviceUUID and notifyUUID from a successful clickToConnect.
     */
    @JSMethod(uiThread = false)
    public void openNotifyNew(JSCallback callback){
        Log.e("serviceUUID","serviceUUID:="+serviceUUID);
        Log.e("notifyUUID","notifyUUID:="+notifyUUID);
        openNotifyData();




    }

    /**
     * Like openNotifyNew, but each payload is also passed to the callback as it arrives.
     */
    @JSMethod(uiThread = false)
    public void openNotifyReturn(JSCallback callback){
        Log.e("serviceUUID","serviceUUID:="+serviceUUID);
        Log.e("notifyUUID","notifyUUID:="+notifyUUID);
        openNotifyDataReturn(callback);

    }


    private void startMethod(final JSCallback jsCallback) {
        // 创建新线程
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    openNotifyDataReturn(jsCallback);
                }
            }
        });
        // 启动线程
        thread.start();
    }

    /**
     * Returns the cached string, which is empty before the first notification.
     */
    @JSMethod(uiThread = false)
    public void returnNotifyData(JSCallback callback){
        callback.invoke(jsonString);
    }

    /**
     * Passes each notification straight to JS without touching jsonString: invoke is called once
     * per change, or once with 400 if subscribing fails. A successful subscription sends nothing.
     */
    @JSMethod(uiThread = false)
    public void openNotify(final JSCallback jsCallback){
        Log.e("serviceUUID","serviceUUID:="+serviceUUID);
        Log.e("notifyUUID","notifyUUID:="+notifyUUID);
        BleManager.getInstance().notify(
                bleDevice,
                serviceUUID,
                notifyUUID,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        String status = getStatus("400", "打开通知失败");
                        jsCallback.invoke(status);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        BleDataBean bleDataBean = new BleDataBean();
                        // Data is hex text with a space between bytes, wrapped with code 202.
                        bleDataBean.setData(HexUtil.formatHexString(data, true));
                        bleDataBean.setCode("202");
                        bleDataBean.setMsg("连接成功");
                        // Backslashes are stripped, the same as in getStatus.
                        String jsonData = JSON.toJSONString(bleDataBean).replace("\\", "");
                        jsCallback.invoke(jsonData);

                    }
                });

    }

    /**
     * Not annotated, so JS reaches it only through openNotifyNew. Failures produce no callback;
     * the only visible effect is jsonString changing.
     */
    public void openNotifyData(){
        BleManager.getInstance().notify(
                bleDevice,
                serviceUUID,
                notifyUUID,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        BleDataBean bleDataBean = new BleDataBean();
                        bleDataBean.setData(HexUtil.formatHexString(data, true));
                        bleDataBean.setCode("202");
                        bleDataBean.setMsg("连接成功");
                        String jsonData = JSON.toJSONString(bleDataBean);
                        jsonString = jsonData.replace("\\", "");
                    }
                });
    }

    /**
     * Writes the same jsonString as openNotifyData, so returnNotifyData also sees these payloads,
     * and it pushes each one to JS.
     */
    public void openNotifyDataReturn(final JSCallback jsCallback){
        BleManager.getInstance().notify(
                bleDevice,
                serviceUUID,
                notifyUUID,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        BleDataBean bleDataBean = new BleDataBean();
                        bleDataBean.setData(HexUtil.formatHexString(data, true));
                        bleDataBean.setCode("202");
                        bleDataBean.setMsg("连接成功");
                        String jsonData = JSON.toJSONString(bleDataBean);
                        jsonString = jsonData.replace("\\", "");
                        jsCallback.invoke(jsonString);
                    }
                });
    }

    /**
     * Uses the second connection and the mServiceUUID and mNotifyUUID found by
     * startConnectHeartRate. Payloads go only to the callback, never to jsonString.
     */
    @JSMethod(uiThread = false)
    public void openHRNotify(final JSCallback jsCallback){
        BleManager.getInstance().notify(
                heartRateBleDevice,
                mServiceUUID,
                mNotifyUUID,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        String status = getStatus("400", "打开通知失败");
                        jsCallback.invoke(status);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        BleDataBean bleDataBean = new BleDataBean();
                        bleDataBean.setData(HexUtil.formatHexString(data, true));
                        bleDataBean.setCode("202");
                        bleDataBean.setMsg("连接成功");
                        String jsonData = JSON.toJSONString(bleDataBean).replace("\\", "");
                        jsCallback.invoke(jsonData);
                    }
                });
    }

    /**
     * codes is a hex string turned into bytes by hexStringToBytes, for example "0402" into 0x04
     * 0x02. The bytes go to writeUUID in serviceUUID, both taken from the main connect.
     */
    @JSMethod(uiThread = false)
    public void inputOrder(final JSONObject options, final JSCallback jsCallback){
        //进行指令发送
        String writeData = options.getString(WRITEDATA);
        BleManager.getInstance().write(
                bleDevice,
                serviceUUID,
                writeUUID,
                HexUtil.hexStringToBytes(writeData),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // The literal command 04028200 is handled specially: after it is written,
                        // the cached payload is emptied and a clear-success status is sent. Every
                        // other command gets the plain text write success, which is not JSON.
                        if (options.getString(WRITEDATA).equals("04028200")) {
                            jsonString = "";
                            String status = getStatus("200", "清零成功");
                            jsCallback.invoke(status);
                        } else {
                            jsCallback.invoke("write success");
                        }

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        String status = getStatus("400", "指令发送失败");
                        jsCallback.invoke(status);
                    }
                });
    }


    /**
     * type "1" reads readUUID and any other value reads readUUID2. Both lie under serviceReadUUID
     * and stay empty strings until a connect finds matching characteristics. On success the hex
     * text of the value goes in the message of a 200 status.
     */
    @JSMethod(uiThread = false)
    public void readBleVersion(final JSONObject options, final JSCallback jsCallback){
        String uuid;
        if (options.getString(TYPE).equals("1")){
            uuid = readUUID;
        }else {
            uuid = readUUID2;
        }
        BleManager.getInstance().read(
                bleDevice,
                serviceReadUUID,
                uuid,
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                        String status = getStatus("200", HexUtil.formatHexString(data, true));
                        jsCallback.invoke(status);
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        String status = getStatus("400", "指令发送失败");
                        jsCallback.invoke(status);
                    }
                });
    }

    /**
     * Expects comma-separated decimal character codes, for example "72,105" becomes "Hi". A
     * non-numeric or empty item throws NumberFormatException.
     */
    public String asciiToString(String result) {
        StringBuffer sbu = new StringBuffer();
        String[] chars = result.split(",");
        for (int i = 0; i < chars.length; i++) {
            sbu.append((char) Integer.parseInt(chars[i]));
        }
        return sbu.toString();
    }

    @JSMethod(uiThread = true)
    public void onDisConnect(JSONObject options, final JSCallback callback){
        // The OTA Device is torn down only when the main link is connected. Its own disconnect
        // runs only if deviceCallback last saw it connected, and its state callback is detached
        // first. Success is reported in every case.
        if (BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().disconnect(bleDevice);
            if (null != mDevice) {
                if (mConnectState == BluetoothProfile.STATE_CONNECTED) {
                    mDevice.setDeviceStateCallback(null);
                    mDevice.disconnect();
                }
                mDevice = null;
            }
        }

        String status = getStatus("200", "断开成功");
        callback.invoke(status);
    }

    //蓝牙ota修改版本
    @JSMethod(uiThread = true)
    public void bleOtaUpdate(JSONObject options, final JSCallback callback) {
        // Needs mDevice from a prior connect, linked by bleOtaOpen. path is a file system path
        // read whole into memory; an unreadable file yields code 202 and no update starts. The 200
        // reply means the update was started, not finished, so progress is polled with
        // bleOtaUpdatePrograss.
        if (null == mDevice) {callback.invoke(getStatus("400", "设备未连接"));return;}
        byte[] firmware = readFirmware(options.getString(PATH));
        if (firmware == null) {
            String status = getStatus("202", "firmware null");
            callback.invoke(status);
            return;
        }
        mDevice.startOta(firmware);
        String status = getStatus("200", "蓝牙ota升级");
        callback.invoke(status);
    }

    //蓝牙ota修改进度
    @JSMethod(uiThread = true)
    public void bleOtaUpdatePrograss(final JSCallback callback) {
        // Reports the last value stored by deviceCallback, as text in the message. Nothing here
        // resets it, so it keeps its last value after the update ends.
        String status = getStatus("200", otaProgress+"");
        callback.invoke(status);
    }

    //蓝牙ota打开连接
    @JSMethod(uiThread = true)
    public void bleOtaOpen(final JSCallback callback) {
        // Attaches deviceCallback before connecting, so connection, service discovery and OTA
        // events reach this module. The reply is sent immediately, before the link is up.
        if (null == mDevice) {callback.invoke(getStatus("400", "设备未连接"));return;}
        mDevice.setDeviceStateCallback(deviceCallback);
        mDevice.connect(mWXSDKInstance.getContext());
        String status = getStatus("200", "打开蓝牙ota升级");
        callback.invoke(status);
    }

    /**
     * Returns the file bytes, or null on any IOException, such as a missing file.
     */
    private byte[] readFirmware(String filename) {
        try {
            FileInputStream in = new FileInputStream(filename);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();
            return buffer;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }


    @JSMethod(uiThread = true)
    public void onHRDisConnect(JSONObject options, final JSCallback callback){
        // Only the second connection is touched; success is reported even when it was not
        // connected.
        if (BleManager.getInstance().isConnected(heartRateBleDevice)) {
            BleManager.getInstance().disconnect(heartRateBleDevice);
        }

        String status = getStatus("200", "断开成功");
        callback.invoke(status);
    }



    /**
     * The connect runs 200 ms later on a Handler bound to the calling thread's Looper, which is
     * the main thread because of uiThread = true. If bleDevice is already connected it returns
     * without any callback. Otherwise it stops scanning, then connects.
     */
    public void startConnect(final JSCallback callback) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BleManager.getInstance().isConnected(bleDevice)){return;}

                BleManager.getInstance().cancelScan();
                // The same JS callback receives the connect result and, later, every disconnect as
                // code 100, so JS can hear from it more than once.
                BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                    @Override
                    public void onStartConnect() {
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        String status = getStatus("400", "连接失败");
                        callback.invoke(status);
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        // Builds a new mDevice on every successful connect, replacing any earlier
                        // one.
                        mDevice = new Device(bleDevice.getDevice(),bleDevice.getScanRecord(),bleDevice.getRssi());
                        for (int i = 0; i < gattServices.size(); i++) {
                            // Services are matched by a substring of their UUID text. Inside a
                            // matching service, the last characteristic with a write property sets
                            // writeUUID and the last with notify sets notifyUUID, so when several
                            // qualify the later one wins. When nothing matches, the earlier
                            // values, possibly empty, stay.
                            if (gattServices.get(i).getUuid().toString().contains("0000fff0")) {

                                uuid = gattServices.get(i).getUuid();

                                serviceUUID = uuid.toString();
                                characteristics = gattServices.get(i).getCharacteristics();
                                for (int j = 0; j < characteristics.size(); j++) {
                                    int property = characteristics.get(j).getProperties();
                                    if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
                                            (property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                        writeUUID = characteristics.get(j).getUuid().toString();
                                    }
                                    if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                                        notifyUUID = characteristics.get(j).getUuid().toString();
                                        characteristic = characteristics.get(j);
                                    }
                                }
                            }

                            // Inside this second service match, readable characteristics whose
                            // UUID text contains 2a24 or 2a28 fill readUUID and readUUID2 for
                            // readBleVersion.
                            if (gattServices.get(i).getUuid().toString().contains("0000180a")) {

                                readUuid = gattServices.get(i).getUuid();
                                serviceReadUUID = readUuid.toString();

                                List<BluetoothGattCharacteristic> gattCharacteristicList = gattServices.get(i).getCharacteristics();
                                for (int j = 0; j < gattCharacteristicList.size(); j++) {
                                    int property = gattCharacteristicList.get(j).getProperties();
                                    if ((property & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                        if (gattCharacteristicList.get(j).getUuid().toString().contains("2a24")) {
                                            readUUID = gattCharacteristicList.get(j).getUuid().toString();
                                        }
                                        if (gattCharacteristicList.get(j).getUuid().toString().contains("2a28")) {
                                            readUUID2 = gattCharacteristicList.get(j).getUuid().toString();
                                        }

                                    }
                                }
                            }
                        }
                        // Success is sent even when none of the expected services was found.
                        String statusd = getStatus("200", "连接成功");
                        callback.invoke(statusd);
                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        String statusd;
                        if (isActiveDisConnected) {
                            statusd = getStatus("100", "断开了");
                            callback.invoke(statusd);
                        } else {
                            statusd = getStatus("100", "连接断开了");
                            callback.invoke(statusd);
                        }
                    }
                });
            }
        }, 200);
    }

    /**
     * Mirrors startConnect for heartRateBleDevice, but it creates no Device and fills
     * mServiceUUID, mNotifyUUID and characteristicHR. It also overwrites the shared uuid and
     * characteristics fields.
     */
    public void startConnectHeartRate(final JSCallback callback) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BleManager.getInstance().isConnected(heartRateBleDevice)){return;}

                BleManager.getInstance().cancelScan();
                BleManager.getInstance().connect(heartRateBleDevice, new BleGattCallback() {
                    @Override
                    public void onStartConnect() {
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        String status = getStatus("400", "连接失败");
                        callback.invoke(status);
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        for (int i = 0; i < gattServices.size(); i++) {
                            if (gattServices.get(i).getUuid().toString().contains("180d")) {

                                uuid = gattServices.get(i).getUuid();

                                mServiceUUID = uuid.toString();
                                characteristics = gattServices.get(i).getCharacteristics();
                                for (int j = 0; j < characteristics.size(); j++) {

                                    // The characteristic is chosen by UUID text, not by its
                                    // properties.
                                    if (characteristics.get(j).getUuid().toString().contains("00002a37")) {
                                        mNotifyUUID = characteristics.get(j).getUuid().toString();
                                        characteristicHR = characteristics.get(j);
                                    }
                                }
                            }

                        }
                        String statusd = getStatus("200", "连接成功");
                        callback.invoke(statusd);
                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        String statusd;
                        if (isActiveDisConnected) {
                            statusd = getStatus("100", "断开了");
                            callback.invoke(statusd);
                        } else {
                            statusd = getStatus("100", "连接断开了");
                            callback.invoke(statusd);
                        }
                    }
                });
            }
        }, 200);
    }

    /***********************蓝牙扫描******************************/
    private void setScanRule(String t) {
        // The service UUID, name and MAC filters are fixed empty strings, so serviceUuidsdata and
        // names2 stay null and mac stays empty; only t varies. If a UUID string were given, one
        // that does not split into five dash-separated parts would become a null array entry.
        String serviceUuids = "";
        String[] uuids;
        if (TextUtils.isEmpty(serviceUuids)) {
            uuids = null;
        } else {
            uuids = serviceUuids.split(",");
        }
        UUID[] serviceUuidsdata = null;
        if (uuids != null && uuids.length > 0) {
            serviceUuidsdata = new UUID[uuids.length];
            for (int i = 0; i < uuids.length; i++) {
                String name = uuids[i];
                String[] components = name.split("-");
                if (components.length != 5) {
                    serviceUuidsdata[i] = null;
                } else {
                    serviceUuidsdata[i] = UUID.fromString(uuids[i]);
                }
            }
        }

        String names = "";
        String[] names2 = null;
        if (!TextUtils.isEmpty(names)) {
            names2 = names.split(",");
        }

        String mac = "";
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuidsdata)      // 只扫描指定的服务的设备，可选
                .setDeviceName(true, names2)   // 只扫描指定广播名的设备，可选
                .setDeviceMac(mac)                  // 只扫描指定mac的设备，可选
                .setAutoConnect(false)      // 连接时的autoConnect参数，可选
                .setScanTimeOut(Integer.valueOf(t))              // 扫描超时时间，可选
                .build();
        // The rule is stored in BleManager and governs the next scan call.
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Filled during scanning by addDevice, then read by selectDevice, selectHRDevice and
     * getBleListData. It is cleared only by cleanData, so devices from earlier scans stay
     * selectable.
     */
    List<BleDevice> bleDeviceList = new ArrayList<>();
    /**
     * Rebuilt from bleDeviceList on each getBleListData call; it holds only names and addresses.
     */
    ArrayList<Devicelist> devicelists = new ArrayList<>();

    /**
     * Devices are gathered from onScanning as they appear. onScanFinished, after the timeout set
     * by setScanRule, sends the whole accumulated bleDeviceList once instead of scanResultList.
     */
    private void startScan(final JSCallback callback) {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                addDevice(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                try {
                    callback.invoke(getBleListData());
                } catch (JSONException e) {
                    e.printStackTrace();
                    String status = getStatus("400", "蓝牙错误");
                    callback.invoke(status);
                }
            }

        });
    }

    /**
     * Removes any entry with the same key before appending, so a device seen again moves to the
     * end with its newest scan data: seeing A, B, then A again gives B, A.
     */
    public void addDevice(BleDevice bleDevice) {
        removeDevice(bleDevice);
        bleDeviceList.add(bleDevice);
    }


    /**
     * Devices are compared by getKey().
     */
    public void removeDevice(BleDevice bleDevice) {
        for (int i = 0; i < bleDeviceList.size(); i++) {
            BleDevice device = bleDeviceList.get(i);
            if (bleDevice.getKey().equals(device.getKey())) {
                bleDeviceList.remove(i);
            }
        }
    }

    /**
     * Output is a 200 status whose list holds name and address pairs in bleDeviceList order.
     */
    private String getBleListData() throws JSONException {
        DeviceData deviceData = new DeviceData();
        devicelists.clear();
        for (int i = 0; i < bleDeviceList.size(); i++) {
            Devicelist devicelist = new Devicelist();
            devicelist.setName(bleDeviceList.get(i).getName());
            devicelist.setAddress(bleDeviceList.get(i).getDevice().getAddress());
            devicelists.add(devicelist);
        }
        deviceData.setMsg("成功");
        deviceData.setCode("200");
        deviceData.setList(devicelists);
        return JSON.toJSONString(deviceData).replace("\\", "");

    }

    /**
     * UUID strings found by startConnect. Empty means not found yet, and that is what the notify,
     * write and read calls receive before a connect.
     */
    String serviceUUID = "", serviceReadUUID = "";
    String writeUUID = "";
    String readUUID = "", readUUID2 = "";
    String notifyUUID = "";
    BluetoothGattCharacteristic characteristic = null,characteristicHR = null;

    /**
     * Scratch list shared by both connect callbacks; it holds the characteristics of whichever
     * matching service was seen last.
     */
    List<BluetoothGattCharacteristic> characteristics = null;

    /**
     * Counterparts filled by startConnectHeartRate for openHRNotify.
     */
    String mServiceUUID ="",mWriteUUID = "",mNotifyUUID = "";

    /**
     * Lets JS trigger the same full teardown as destroy.
     */
    @JSMethod(uiThread = true)
    public void closeAct() {
        destroy();
    }

    @JSMethod(uiThread = false)
    public void demo(final JSCallback callback) {

    }

    /**
     * Written by deviceCallback on progress events and read by bleOtaUpdatePrograss; it holds
     * whatever Device.getOtaProgress returned.
     */
    int otaProgress = 0;
    boolean otaStatus = false;

    /**
     * Listener attached by bleOtaOpen. It keeps mConnectState in step with the OTA link and
     * records OTA progress and outcome.
     */
    private Device.DeviceStateCallback deviceCallback = new Device.DeviceStateCallback() {
        @Override
        public void onConnected(Device device) {
            mConnectState = BluetoothProfile.STATE_CONNECTED;
        }

        @Override
        public void onDisconnected(Device device) {
            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
        }

        @Override
        public void onServicesDiscovered(Device device, List<BluetoothGattService> gattServices) {
            // Finds the service owning the characteristic equal to
            // Device.CHARACTERISTIC_UUID_WRITE and stores it in device.SERVICE_UUID. The break
            // leaves only the inner loop, so a later service holding it would win. When none
            // matches, SERVICE_UUID keeps its previous value.
            UUID serviceUuid = null;
            for (BluetoothGattService serviceOption : gattServices) {
                for (BluetoothGattCharacteristic characteristicOption : serviceOption.getCharacteristics()) {
                    if (characteristicOption.getUuid().equals(Device.CHARACTERISTIC_UUID_WRITE)) {
                        serviceUuid = serviceOption.getUuid();
                        break;
                    }
                }
            }
            if (null != serviceUuid) {
                device.SERVICE_UUID = serviceUuid;
            }

        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            // States other than failure, success and progress are ignored.
            switch (state) {
                case Device.STATE_FAILURE:
                    otaStatus = false;
                    break;
                case Device.STATE_SUCCESS:
                    otaStatus = true;
                    break;
                case Device.STATE_PROGRESS:
                    otaProgress = device.getOtaProgress();
                    break;
            }
        }
    };


}
