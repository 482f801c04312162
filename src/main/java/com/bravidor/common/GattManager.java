/*
 * Manages one BLE connection. connect() opens a GATT link; once connected, gattCallback discovers
 * services and enables notifications on a vendor service, writing descriptors one at a time from
 * pendingDescriptors. writeCommand sends commands to a write characteristic, and the device
 * answers by notification. onCharacteristicChanged turns replies into broadcast Intents or, while
 * readingData is set, collects records into AppUtils.responses. readBattery starts a chain of
 * reads (battery, model number, firmware) whose results are saved as string preferences. Device
 * disconnects and disconnect() both close the gatt, clear the AppUtils callback and close the
 * logger.
 */
package com.bravidor.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.bravidor.dating.R;
import com.bravidor.model.ResponseModel;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class GattManager {


    private static final String TAG = GattManager.class.getSimpleName();
    /**
     * Used for broadcasts, string resources, preferences and connectGatt; with a null context,
     * connect() only records the device and returns true.
     */
    private Context  context=null;
    private BluetoothDevice device;
    private BluetoothManager bluetoothManager;
    /**
     * Set and broadcast only by the connection-state handler in gattCallback.
     */
    private  String lastAction;



    /**
     * Copied from the device in connect() and left in place after a disconnect.
     */
    public String address;
    private boolean connected=false;
    /**
     * True from connect() until the callback reports connected or disconnected, or until
     * connectGatt throws.
     */
    public boolean connecting=false;

    /**
     * Null before connect() and after any disconnect; writeCommand, writeDescriptor,
     * enableNotifications and the three read methods call getGatt() without a null check first, so
     * they need a live connection.
     */
    public  BluetoothGatt gatt;
    /**
     * Set on the first disconnect event and cleared by connect(), so each connection handles a
     * disconnect only once.
     */
    private boolean disconnectHandled = false;
    /**
     * Created anew on each connect event and closed on disconnect; every use checks for null
     * because it does not exist before the first connection.
     */
    FileLogger logger;
    /**
     * Record count from the last successful command-4 reply; onCharacteristicChanged compares each
     * record's data number against it.
     */
    int numberOfData=0;
    /**
     * While true, each notification is parsed as a data record instead of a command reply; a
     * command-4 reply with records sets it, and the last record clears it.
     */
    boolean readingData=false;
    /**
     * The head of the queue is the descriptor write in progress. It is removed only when
     * onDescriptorWrite reports back, so only one write runs at a time, since Android's GATT
     * allows one outstanding operation.
     */
    private Queue<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<>();


    public GattManager(Context context) {
        this.context = context;
        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

    }

    private void broadcastMessage(String action, String messageValue) {
        Intent intent = new Intent(action);
        // The value travels as a string extra keyed by the R.string.message resource, so receivers
        // must read it with that same key.
        intent.putExtra(context.getString(R.string.message), messageValue);
        context.sendBroadcast(intent);
    }


    /**
     * These callbacks arrive on a Binder thread rather than the main thread. They share
     * readingData, numberOfData, pendingDescriptors and the logger with the public methods.
     */
    public final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        lastAction = "com.bravidor.common.ACTION_DEVICE_CONNECTED";
                        try {
                            connecting=false;
                            setConnected(true);
                            broadcast(lastAction);
                            // A fresh logger for each connection; both disconnect paths close the
                            // previous one.
                            logger = new FileLogger();
                            if(getGatt()!=null){
                                // Notifications are enabled only after discovery completes in
                                // onServicesDiscovered, so device replies cannot be received
                                // before then.
                                getGatt().discoverServices();
                            }

                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Later DISCONNECTED events for the same connection are ignored until
                        // connect() clears the flag.
                        if (!disconnectHandled) {
                            disconnectHandled = true;
                            connecting = false;
                            setConnected(false);
                            // Undoes the AppUtils.setCallback(this) made in enableNotifications.
                            AppUtils.setCallback(null);
                            lastAction = "com.bravidor.common.ACTION_DEVICE_DISCONNECTED";
                            // The cache refresh runs only while a gatt is held. Close and
                            // setGatt(null) then release it, so the next connect() starts from a
                            // new BluetoothGatt.
                            if(getGatt()!=null)
                                refreshGattCache(GattManager.this.gatt);
                            getGatt().close();
                            setGatt(null);
                            // The broadcast goes out after the gatt is cleared, so receivers
                            // already see isConnected() false and getGatt() null.
                            broadcast(lastAction);
                            if (logger != null) {
                                logger.close();
                            }
                        }

                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    // The head is the write that just finished and is removed whatever the status.
                    // The next write starts only now. When the queue is empty, all notification
                    // descriptors are written, and ACTION_DESCRIPTOR_WRITE announces it.
                    if (pendingDescriptors != null && pendingDescriptors.size() > 0) {
                        pendingDescriptors.remove();
                        if (pendingDescriptors != null && pendingDescriptors.size() > 0) {
                            writeDescriptor(pendingDescriptors.element());
                        } else {
                            broadcast("com.bravidor.common.ACTION_DESCRIPTOR_WRITE");
                        }
                    }


                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status)
                {
                    super.onServicesDiscovered(gatt, status);
                    enableNotifications(gatt.getServices());
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    if (logger != null) {
                        logger.log("onCharacteristicRead called uuid:" + characteristic.getUuid());
                    }
                    String charUuid = characteristic.getUuid().toString().toLowerCase();

                    // Reads are chained: the battery result starts the model-number read, and that
                    // result starts the firmware read. This keeps one read in flight at a time,
                    // and readBattery starts the chain.
                    if (charUuid.equalsIgnoreCase("00002A24-0000-1000-8000-00805f9b34fb")) {
                        byte[] data = characteristic.getValue();
                        if (logger != null) {
                            logger.log("ModelNumber: " + AppUtils.bytesToHex(data));
                        }
                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android.
                        String modelNo = new String(data);
                        AppUtils.saveStringPreference(context, context.getString(R.string.modelno), modelNo);
                        readFirmwareVersion();

                    } else if (charUuid.equalsIgnoreCase("00002A19-0000-1000-8000-00805f9b34fb")) {
                        byte[] data = characteristic.getValue();
                        if (logger != null) {
                            logger.log("BatteryLevel: " + AppUtils.bytesToHex(data));
                        }
                        // The first byte is taken as a signed Java byte; for example, 0x57 gives
                        // 87, which is saved as "87%".
                        int bat = data[0];
                        String batLevel = bat + "%";
                        AppUtils.saveStringPreference(context, context.getString(R.string.batterylevel), batLevel);
                        readModelNumber();
                    }
                    else if (charUuid.equalsIgnoreCase("00002A26-0000-1000-8000-00805f9b34fb")) {
                        byte[] data = characteristic.getValue();
                        if (logger != null) {
                            logger.log("FirmwareVersion: " + AppUtils.bytesToHex(data));
                        }
                        // The raw bytes become hex text, and the result of AppUtils.hexToString on
                        // that text is saved; this is the last read of the chain.
                        String firmWare = AppUtils.bytesToHex(data);
                        firmWare = AppUtils.hexToString(firmWare);
                        AppUtils.saveStringPreference(context, context.getString(R.string.firmwareversion), firmWare);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    ResponseParser responseParser=new ResponseParser();
                    byte[] data = characteristic.getValue();
                    if(data!=null){
                        // After a command-4 reply announces records, each notification is one
                        // record until the record whose data number equals numberOfData. Example:
                        // with numberOfData 3, the record numbered 3 broadcasts
                        // ACTION_READ_DATA_FINISH and switches back to reply parsing.
                        if(readingData) {
                            ResponseModel responseModel = responseParser.parseDeviceInfo(data);
                            AppUtils.responses.add(responseModel);
                            if(numberOfData == responseModel.getDataNumber()){
                              broadcast("com.bravidor.common.ACTION_READ_DATA_FINISH");
                                readingData=false;
                            }

                        }
                        else {
                            // Otherwise the packet is a reply to a command sent through
                            // writeCommand.
                            ResponseModel responseModel=responseParser.parseResponse(data);
                            handleResponse(responseModel);
                        }


                    }

                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Write completions are not tracked; the device's answer arrives as a
                    // notification in onCharacteristicChanged.
                    super.onCharacteristicWrite(gatt, characteristic, status);


                }

                // Maps a reply to broadcasts by command id. Success sends that command's action.
                // Failure sends ACTION_DEVICE_ERROR with the parsed message, but only for the
                // error codes listed under that command. Other codes, and command ids without a
                // case such as 5, broadcast nothing.
                private void handleResponse(ResponseModel responseModel) {
                    switch (responseModel.getCmdId()){
                        case 1:// register
                            if(responseModel.isStatus()){
                                broadcast("com.bravidor.common.ACTION_DEVICE_REGISTERED");
                            }else {
                                int error=responseModel.getErrorCode();
                                if(error==1){
                                    broadcast("com.bravidor.common.ACTION_DEVICE_ALREADY_REGISTER");
                                }else if(error==3){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }else if(error==4){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }
                            }
                            break;
                        case 2:// unregister
                            if(responseModel.isStatus()){
                                broadcast("com.bravidor.common.ACTION_DEVICE_UNREGISTERED");
                            }else {
                                int error=responseModel.getErrorCode();
                                if (error==2){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }else if(error==5){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }
                            }
                            break;
                        case 3:// registered user id
                            if(responseModel.isStatus()){
                                // The user id comes from the parsed reply and travels as the
                                // broadcast's message extra.
                                String userId=responseModel.getUserId();
                                broadcastMessage("com.bravidor.common.ACTION_GET_REGISTER_USERID",userId);
                            }else {
                                int error=responseModel.getErrorCode();
                                if(error==2){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }else if(error==3){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }
                            }
                            break;
                        case 4:// data transfer: number of records that follow
                            if(responseModel.isStatus()){
                                numberOfData = responseModel.getNumberOfData();
                                // A positive count switches onCharacteristicChanged into record
                                // mode and empties AppUtils.responses, so an earlier transfer's
                                // records are not mixed in. A count of 0 ends at once with
                                // ACTION_READ_DATA_OK; a negative count broadcasts nothing.
                                if(numberOfData>0){
                                    readingData=true;
                                    if(AppUtils.responses!=null && AppUtils.responses.size()>0){
                                        AppUtils.responses.clear();
                                    }
                                }else if(numberOfData==0){
                                    broadcast("com.bravidor.common.ACTION_READ_DATA_OK");
                                }

                            }else {
                                int error=responseModel.getErrorCode();
                                if(error==2){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }else if(error==5){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }
                            }
                            break;
                        case 6:// set time
                            if(responseModel.isStatus()){
                                broadcast("com.bravidor.common.ACTION_SET_UTCTIMME_SUCCESS");
                            }else {
                                int error=responseModel.getErrorCode();
                                if(error==2){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());

                                }else if(error==5){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }
                            }
                            break;
                        case 7:
                            if(responseModel.isStatus()){
                                broadcast("com.bravidor.common.ACTION_FIRMWARE_UPGRADE");
                            }else {
                                int error=responseModel.getErrorCode();
                                if(error==2){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }else if(error==5){
                                    broadcastMessage("com.bravidor.common.ACTION_DEVICE_ERROR", responseModel.getErrorMessage());
                                }
                            }
                            break;


                    }//end switch
                }


            };

    /**
     * Finds the vendor service and its notify characteristic by UUID string, enables local
     * notification delivery, and queues every descriptor of that characteristic. Only the first
     * write starts here; onDescriptorWrite issues the rest.
     */
    private void enableNotifications(List<BluetoothGattService> gattServices) {
        if (gattServices != null && gattServices.size() > 0) {
            // Registers this manager with AppUtils whenever any service was discovered, even if
            // the vendor service is absent.
            AppUtils.setCallback(GattManager.this);
            for (int i = 0; i < gattServices.size(); i++) {
                if (gattServices.get(i).getUuid().toString().equalsIgnoreCase("807F715C-B226-426A-B0F0-404B42314B3A")) {
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            gattServices.get(i).getCharacteristics();
                    for (int j = 0; j < gattCharacteristics.size(); j++) {
                        if (gattCharacteristics.get(j).getUuid().toString().equalsIgnoreCase("807F715E-B226-426A-B0F0-404B42314B3A")) {
                            // The service is looked up again through the gatt; if it or the
                            // characteristic is missing there, the characteristic is skipped.
                            final BluetoothGattService service = getGatt().getService(gattServices.get(i).getUuid());
                            UUID uuid = gattCharacteristics.get(j).getUuid();
                            if (service == null || service.getCharacteristic(uuid) == null)
                                continue;
                            // This enables delivery on the phone side only; the descriptor writes
                            // queued below are what ask the device to send notifications.
                            getGatt().setCharacteristicNotification(gattCharacteristics.get(j), true);
                            List<BluetoothGattDescriptor> descriptors =
                                    gattCharacteristics.get(j).getDescriptors();
                            for (int k = 0; k < descriptors.size(); k++) {
                                BluetoothGattDescriptor descriptor = descriptors.get(k);
                                pendingDescriptors.add(descriptor);
                            }
                        }
                    }
                }
            }
            // If nothing was queued, no write starts, and ACTION_DESCRIPTOR_WRITE is not broadcast
            // for this connection.
            if (pendingDescriptors != null && pendingDescriptors.size() > 0) {
                writeDescriptor(pendingDescriptors.element());
            }


        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * Calls the gatt's refresh method by reflection, since it is not in the public BluetoothGatt
     * API, to drop the cached service table. Any lookup or invocation failure is swallowed and
     * returns false.
     */
    private boolean refreshGattCache(BluetoothGatt gatt){
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {

        }
        return false;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }


    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Every queued descriptor gets ENABLE_NOTIFICATION_VALUE; completion comes through
     * onDescriptorWrite, which moves the queue on.
     */
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        getGatt().writeDescriptor(descriptor);
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public void setConnected(boolean conn) {connected = conn;}

    /**
     * Sends raw command bytes to the vendor write characteristic and does nothing if the service
     * or characteristic is missing; the reply comes back as a notification.
     */
    public void writeCommand(byte[] data) {
        BluetoothGattService service = getGatt().getService(UUID.fromString("807F715C-B226-426A-B0F0-404B42314B3A"));
        if (service != null) {
            BluetoothGattCharacteristic writeChar = service.getCharacteristic(UUID.fromString("807F715D-B226-426A-B0F0-404B42314B3A"));
            if (writeChar != null) {
                writeChar.setValue(data);
                if (gatt != null) {
                    gatt.writeCharacteristic(writeChar);
                    if (logger != null) {
                        logger.log("WriteData: " + AppUtils.bytesToHex(data));
                    }
                }
            }
        }
    }

    /**
     * Returns false when connectGatt throws. Otherwise the result only arrives through gattCallback.
     */
    public boolean connect(BluetoothDevice device) {
        this.device = device;
        // A null device throws here, before the try block, instead of returning false.
        setAddress(device.getAddress());
        try {
            if (context != null) {
                connecting = true;
                // Reset for each connection so its first DISCONNECTED event is handled.
                disconnectHandled = false;
                // Drops descriptors left from an earlier connection, so onDescriptorWrite works
                // only through this connection's queue.
                pendingDescriptors.clear();
                // autoConnect false asks for a direct connection attempt rather than waiting in
                // the background.
                gatt = device.connectGatt(context, false, gattCallback);
                setGatt(gatt);
            }
        } catch (Exception x) {
            x.printStackTrace();
            connecting = false;
            return false;
        }

        return true;
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * close() unregisters the callback, so the connection state is reset and the logger closed here
     * rather than by the DISCONNECTED handler.
     */
    public void disconnect() {


        if (gatt != null) {
            // The cache refresh happens first, while the gatt is still open, before disconnect and
            // close.
            refreshGattCache(gatt);
            gatt.disconnect();
            gatt.close();
            setConnected(false);
            AppUtils.setCallback(null);
            // After this, the read and write methods need a new connect() before use.
            setGatt(null);
            if (logger != null) {
                logger.close();
            }
        }

    }

    /**
     * 00002a19-0000-1000-8000-00805f9b34fb
     */
    public void readBattery() {
        if (logger != null) {
            logger.log("ReadBattery");
        }
        BluetoothGattService service = getGatt().getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb"));
            if (characteristic != null && gatt != null) {
                if (logger != null) {
                    logger.log("read Char BatteryLevel");
                }
                // Only the battery read is issued here; its result in onCharacteristicRead starts
                // the model-number read and then the firmware read.
                gatt.readCharacteristic(characteristic);
            }
        }

    }

    /**
     * 00002a24-0000-1000-8000-00805f9b34fb
     */
    public void readModelNumber() {
        if (logger != null) {
            logger.log("ReadModelNumber");
        }
        BluetoothGattService service = getGatt().getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"));
            if (characteristic != null && gatt != null) {
                if (logger != null) {
                    logger.log("read Char ModelNumber");
                }
                // Also reached from the battery result; this read's own result starts
                // readFirmwareVersion.
                gatt.readCharacteristic(characteristic);
            }
        }
    }

    /**
     * 00002a26-0000-1000-8000-00805f9b34fb
     */
    public void readFirmwareVersion() {
        if (logger != null) {
            logger.log("ReadFirmware");
        }
        BluetoothGattService service = getGatt().getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"));
            if (characteristic != null && gatt != null) {
                if (logger != null) {
                    logger.log("read Char ReadFirmware");
                }
                // The firmware result is saved in onCharacteristicRead, and no further read
                // follows.
                gatt.readCharacteristic(characteristic);
            }
        }
    }
}
