/*
 * Runs as an Android service that sends Modbus RTU commands through an FTDI USB UART service and
 * reports results to the UI as broadcast intents. A USB connect gets the D2xx manager, binds and
 * starts the UART service, then checks once a second until the device list is non-empty, which
 * sets the shared USBconnected flag. Public request methods check that flag and submit transaction
 * objects to a single-thread executor, so transactions run one at a time in submission order. Each
 * transaction writes its commands, polls the shared UARTData buffer until a complete reply arrives
 * or time runs out, and may broadcast status, data, message counters and average latency. A
 * network rescan probes every slave address and, when a device answers at the default address,
 * runs hash-based discovery that hands out the free addresses.
 */
package com.ralronor.s49ui;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ModbusService extends Service {
	/**
	 * Set by the service connection callback once binding completes and cleared in onDestroy; null
	 * means the UART service is not bound yet, which the search runnable and the rescan and read
	 * paths check for.
	 */
	private static FTDIUartService mFTDIUARTService = null;
	/**
	 * D2xx manager obtained in handleActionUsbConnect and passed to the UART service when it
	 * builds its device list and when its manager is set.
	 */
	private static D2xxManager ftD2xx = null;
	private final static long timeBetweenChecksFTDIDeviceMillis = 1000L;
	
	/**
	 * Created in onStartCommand, so startActionUSBConnect has to come after onStartCommand:
	 * handleActionUsbConnect posts to this handler without a null check.
	 */
	private Handler searchFTDIDevice;
	/**
	 * Reposts itself every second while the UART service is unbound or createDeviceList returns 0.
	 * Once a device is listed it sets the manager, marks the link up and broadcasts FOUND_FTDI,
	 * and it does not repost after that. The device count goes out in one byte: 2 devices give
	 * {2}, 300 give 300 & 0xFF = 44.
	 */
	private Runnable searchFTDIDeviceRunnable = new Runnable() {
		public void run() {
	        FileLogger.appendLog(false,"searchFTDIDevice");

	        int i = 0;

	        if (mFTDIUARTService != null) {
	           	i = mFTDIUARTService.createDeviceList(getApplicationContext(),ftD2xx);
	           	FileLogger.appendLog(false,String.format("searchFTDIDevice devicelistnumber %d", i));
	        	if (i == 0) {
		        	// keep looping until we find a device(pcb) connected
	        		searchFTDIDevice.postDelayed(searchFTDIDeviceRunnable,timeBetweenChecksFTDIDeviceMillis);
		        } else {
		        	// we are not actually sure there is a S49 connected
		            mFTDIUARTService.setFTDIManager(getApplicationContext(), ftD2xx);

		            // This flag gates every request method; it stays true until
		            // handleActionUsbDisconnect clears it.
		            USBconnected = true;

//		            Notify calling activity
		            byte[] bArr = { (byte) (i & 0xFF) }; 
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(ACTION_FTDI_CONNECT);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(RETURN_STATUS, RETURN_STATUS_FOUND_FTDI);
		            broadcastIntent.putExtra(SLAVE_ADDRESS, 0);
		            broadcastIntent.putExtra(RETURN_BYTES, bArr);
		            sendBroadcast(broadcastIntent);

		        }   	
	        } else {
	        	// FTDIService has not completely started
	        	FileLogger.appendLog(false,"FTDIService has not started, searchFTDIDevice runnable kicked off again");
        		searchFTDIDevice.postDelayed(searchFTDIDeviceRunnable,timeBetweenChecksFTDIDeviceMillis);
	        }

	   }
	};
//	Configuration of the service with this activity
	private ServiceConnection mFTDIUARTConnection = new ServiceConnection() {
		// The cast to FTDIUartService.LocalBinder works only because that service runs in this
		// process. onServiceDisconnected leaves the reference as it is.
		public void onServiceConnected(ComponentName className, IBinder service) {
			FTDIUartService.LocalBinder binder = (FTDIUartService.LocalBinder) service;
			mFTDIUARTService = binder.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
	
		}
	};

	/**
	 * One core thread, one maximum thread and an unbounded queue: submitted tasks run one after
	 * another on a single worker, so only one transaction uses the UART buffer at a time. A task
	 * that calls other transactions' call() directly, as RescanNetwork does, runs them on that
	 * same worker without queueing.
	 */
	private ThreadPoolExecutor execService = new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
	
	
    /**
     * Carries both the found-FTDI and the no-UART notices; receivers tell them apart by
     * RETURN_STATUS.
     */
    public static final String ACTION_FTDI_CONNECT   = "com.ralronor.s49ui.action.FTDI_CONNECT";
    
    public static final String ACTION_SCAN_DEVICE     = "com.ralronor.s49ui.action.SCAN_DEVICE";
    public static final String ACTION_DO_RESCAN = "com.ralronor.s49ui.action.DO_RESCAN";
    public static final String ACTION_AUTOASSIGN_START = "com.ralronor.s49ui.action.AUTOASSIGN_START";
    public static final String ACTION_AUTOASSIGN_DEVICE = "com.ralronor.s49ui.action.AUTOASSIGN_DEVICE";
    public static final String ACTION_RESCAN_START = "com.ralronor.s49ui.action.RESCAN_START";   
    public static final String ACTION_FOUND_DEVICE = "com.ralronor.s49ui.action.FOUND_DEVICE";   
    public static final String ACTION_DEVICE_DATA = "com.ralronor.s49ui.action.DEVICE_DATA";
    
    public static final String ACTION_PSR_RESP = "com.ralronor.s49ui.action.PSR_RESP";
    public static final String ACTION_RHR_RESP = "com.ralronor.s49ui.action.RHR_RESP";
    public static final String ACTION_PMR_RESP = "com.ralronor.s49ui.action.PMR_RESP";
    public static final String ACTION_FIRMWARE_PROGRESS   = "com.ralronor.s49ui.action.ACTION_FIRMWARE_PROGRESS";

    /**
     * Status values returned by transaction call() and put under RETURN_STATUS;
     * QUERY_HASH_MISMATCH comes only from the hash query's echo check.
     */
    public static final int RETURN_STATUS_INVALID = -1;
    public static final int RETURN_STATUS_OK = 0;
    public static final int RETURN_STATUS_TIMEOUT = 1;
    public static final int RETURN_STATUS_RESPONSE_ERROR = 2;
    public static final int RETURN_STATUS_UNIMPLEMENTED_FUNCTION = 3;
    public static final int RETURN_STATUS_BAD_CRC = 4;
    public static final int RETURN_STATUS_NO_USB_UART = 5;
    public static final int RETURN_STATUS_FOUND_FTDI = 7;
    public static final int RETURN_STATUS_QUERY_HASH_MISMATCH = 8;
    
    /**
     * Extra keys used on every broadcast; createIntent fills most of them, and the firmware task
     * sets the progress pair itself.
     */
    public static final String RETURN_STATUS = "com.ralronor.s49ui.extra.RETURN_STATUS";
    public static final String SLAVE_ADDRESS = "com.ralronor.s49ui.extra.SLAVE_ADDRESS";
    public static final String RETURN_BYTES = "com.ralronor.s49ui.extra.RETURN_BYTES";
    public static final String RETURN_DEBUG_STRING = "com.ralronor.s49ui.extra.RETURN_DEBUG_STRING";
    public static final String RETURN_PROGRESS_VALUE = "com.ralronor.s49ui.extra.RETURN_PROGRESS_VALUE";
    public static final String RETURN_PROGRESS_MAX = "com.ralronor.s49ui.extra.RETURN_PROGRESS_MAX";
    public static final String FUNCTION = "com.ralronor.s49ui.extra.FUNCTION";
    public static final String RETURN_SENT_MODBUS = "com.ralronor.s49ui.extra.RETURN_SENT_MODBUS";
    public static final String RETURN_RECV_MODBUS = "com.ralronor.s49ui.extra.RETURN_RECV_MODBUS";
    public static final String RETURN_RTRY_MODBUS = "com.ralronor.s49ui.extra.RETURN_RTRY_MODBUS";

    /**
     * Addresses that answered in the last rescan plus those assigned by autoAssign. RescanNetwork
     * replaces the whole list, autoAssign appends to it and UpdateFoundDevices reads it.
     */
    private List<Integer> currentDevices = new ArrayList<Integer>(64);
    /**
     * Addresses that timed out or returned garbage in the last rescan, in ascending order;
     * autoAssign and the collision query take free addresses from the front.
     */
    private List<Integer> availDevices = new ArrayList<Integer>(246);
    /**
     * Per-slave totals of transaction time in milliseconds and of transaction count. doTransaction
     * adds to them, createIntent divides them for an average, and RescanNetwork clears them.
     */
    private Map<Integer, Long> currentElapsed = new HashMap<Integer, Long>();
    private Map<Integer, Integer> currentReqs = new HashMap<Integer, Integer>();
    
    
	private final IBinder mBinder = new LocalBinder();
    /**
     * Static, so the value outlives a single service instance; the search runnable sets it and
     * handleActionUsbDisconnect clears it.
     */
    private static boolean USBconnected = false;      // just for this service

    /**
     * Incremented in doTransaction for each write, complete reply and CRC retry, zeroed by
     * resetStats, and sent with every createIntent broadcast.
     */
    private int numberSentModbusMessages;
    private int numberReceivedModbusMessages;
    private int numberRetryModbusMessages;

    /**
     * Built in onStartCommand; every transaction constructor uses it, so transactions can only be
     * created after the service has started.
     */
    private ModbusUtils modbusUtils;

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
    	ModbusService getService() {
            // Return this instance of ModbusService so clients can call public methods
            return ModbusService.this;
        }
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same LocalBinder, which hands back this service instance.
		return mBinder;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command replaces the handler and the ModbusUtils instance. START_STICKY asks
		// the system to recreate the service after it is killed.
		searchFTDIDevice = new Handler();
		modbusUtils = new ModbusUtils();

		FileLogger.appendLog(false,"ModbusService onStartCommand");

        return Service.START_STICKY;
    }

	@Override
	public void onDestroy() {
		FileLogger.appendLog(false,"onDestroy entered?");
		// Releases what a USB connect started: the search callbacks, the worker and the UART
		// service binding.
		if (searchFTDIDevice != null) {
			searchFTDIDevice.removeCallbacks(searchFTDIDeviceRunnable);
		}
		// shutdownNow interrupts the worker; a transaction waiting in doTransaction catches the
		// interrupt and stops sending its remaining commands.
		execService.shutdownNow();
		if (mFTDIUARTService != null) {
			// Unbinds through the application context because handleActionUsbConnect bound through
			// that same context.
			getApplicationContext().unbindService(mFTDIUARTConnection);
			mFTDIUARTService = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs on the caller's thread, not on the executor.
	 */
	public void startActionUSBConnect(){
		handleActionUsbConnect();
	}

	public void startActionUSBDisconnect(){
		handleActionUsbDisconnect();
	}
	
	public void rescanNetwork(){
		// Before the UART service is bound, USBconnected is false and no UART is reported. If the
		// device handle is missing, the manager is set again and the caller's thread is blocked
		// for 2 s.
		if (mFTDIUARTService != null && mFTDIUARTService.ftDev == null){			
			mFTDIUARTService.setFTDIManager(getApplicationContext(), ftD2xx);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.i(S49.LOGTAG, "Interrupted while waiting for FTDI to connect");
			}
		}
//		Only perform the rescan if the USB UART is connected
		if(USBconnected){
			// Because isPending returns false, every call while connected submits another
			// RescanNetwork. When FirmwareTask calls this from the worker, the new rescan is
			// queued behind the firmware task.
			if (!isPending(RescanNetwork.class)) {
				execService.submit(new RescanNetwork());
			}
		} else {
			handleActionNoUSBUART();
		}		
	}

	public void scanDeviceData(int slaveAddress){
		if (USBconnected){
			// Full scans are not deduplicated; each call queues one 174-register read.
			execService.submit(new FullscanDevice(slaveAddress));
		} else {
			handleActionNoUSBUART();
		}
	}
	public void updateFoundDevices(){
		if (USBconnected){
			// Since isPending returns false, this call always queues an update.
			if (!isPending(UpdateFoundDevices.class)) {
				execService.submit(new UpdateFoundDevices());
			} else {
				FileLogger.appendLog(false, "Skipping update as pending operation exists");
			}
		} else {
			handleActionNoUSBUART();
		}
	}	
	
	public void makeLTASlave(){
		if (USBconnected) {
			// Broadcast write to slave 0; see MakeLTASlave for how its status is handled.
			execService.submit(new MakeLTASlave());
		}	else {
			handleActionNoUSBUART();
		}	
	}	
	
	public void resetStats(){
		// Called from the caller's thread, while doTransaction increments these counters on the
		// worker.
		numberSentModbusMessages = 0;
		numberReceivedModbusMessages = 0;		
		numberRetryModbusMessages  = 0;
	}
	public void startActionModbusRHR(int slaveAddress, int registerAddress, int numRegisters){	
		
		// Same reattach step as rescanNetwork, but without the 2 s wait, so the read is queued
		// right away.
		if (mFTDIUARTService != null && mFTDIUARTService.ftDev == null){			
			mFTDIUARTService.setFTDIManager(getApplicationContext(), ftD2xx);
		}
		// Only perform the RHR if the USB UART is connected
		if(USBconnected){
			// Goes through handleActionRHR, which picks the single- or multi-register transaction.
			handleActionRHR(slaveAddress, registerAddress, numRegisters);
		} else {
			handleActionNoUSBUART();
		}		
	}

	public void startActionModbusPSR(int slaveAddress, int registerAddress, int registerValue){
		// Only perform the PSR if the USB UART is connected
		if(USBconnected){
			handleActionPSR(slaveAddress, registerAddress, registerValue);
		} else {
			handleActionNoUSBUART();
		}		
	}	
	
	public void startActionModbusPMR(int slaveAddress, int registerAddress, int numRegisters, int[] registerValues){ 
		// Only perform the PMR if the USB UART is connected
		if(USBconnected){
			handleActionPMR(slaveAddress, registerAddress, numRegisters, registerValues);
		} else {
			handleActionNoUSBUART();
		}		
	}	
	public void startActionCheckFTDIDevice(){
    }
	
    /**
     * Handle action UsbConnect
     */
    private void handleActionUsbConnect() {

    	try
        {
            // If getInstance throws, the exception is logged and setup goes on with whatever
            // ftD2xx already held.
            ftD2xx = D2xxManager.getInstance(this);
        }
        catch (D2xxManager.D2xxException ex)
        {
        	FileLogger.appendLog("handleActionUsbConnect", ex);
   		}    	        

    	// Applies the ID filter before the UART service builds its device list.
    	SetupD2xxLibrary();
        
//        bind to the uart service
        Intent intent = new Intent(this, FTDIUartService.class);
        // BIND_AUTO_CREATE creates the service for the binding, and startService also starts it,
        // so it keeps running until stopService in handleActionUsbDisconnect.
        getApplicationContext().bindService(intent, mFTDIUARTConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
   	 	FileLogger.appendLog(false,"HandleActionUsbConnect kicked off searchFTDIDevice");
        
        // A connect retried after a no-UART status keeps one search going, not two.
        searchFTDIDevice.removeCallbacks(searchFTDIDeviceRunnable);
        // The first device check runs 1 s after the connect request.
        searchFTDIDevice.postDelayed(searchFTDIDeviceRunnable, timeBetweenChecksFTDIDeviceMillis);
         
    }

    private void handleActionUsbDisconnect() {

    	if (mFTDIUARTService != null)
            {
	            // Tells the UART service to drop the device before it is stopped. USBconnected is
	            // cleared even when the service was never bound, so later requests report no UART
	            // until a new connect finds a device.
	            mFTDIUARTService.notifyUSBDeviceDetach();
	    		Intent intent = new Intent(this, FTDIUartService.class);
	    		stopService(intent);    	
            }
    	USBconnected = false;
    }

    /**
     * Handle action USBperipheral not connected return error
     */
    private void handleActionNoUSBUART() {
    	// Sent on the FTDI_CONNECT channel with status 5, slave 0 and null data, and without the
    	// counters and latency that createIntent adds.
    	byte[] data = null;
    	int status = RETURN_STATUS_NO_USB_UART;
    	int slave = 0;
    	FileLogger.appendLog(false,"No USB UART");
//	    Notify calling activity, on the connection status channel
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_FTDI_CONNECT);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(RETURN_STATUS, status);
	    broadcastIntent.putExtra(SLAVE_ADDRESS, slave);
	    broadcastIntent.putExtra(RETURN_BYTES, data);
	    broadcastIntent.putExtra(RETURN_DEBUG_STRING, "No USB UART Status");
	    sendBroadcast(broadcastIntent);
    }
    
//    ---------------------------------------------------------------------
    /**
     * Handle action ReadHoldingRegister / ReadMultipleRegisters in the provided background thread with the provided
     * parameters.
     */
    private void handleActionRHR(int slaveAddress, int registerAddress, int numRegisters) {
    	ModbusTransaction trans;
    	// One register uses a 60 ms single read. Any other count uses ReadMultipleRegisters with
    	// 100 ms, split into two commands when it exceeds 100.
    	if (numRegisters == 1) {
    		  trans = new ReadHoldingRegister(slaveAddress,registerAddress);
    	} else { 
    		trans = new ReadMultipleRegisters(slaveAddress,registerAddress,numRegisters);
		}
    	
    	execService.submit(trans);
    }

//	    ---------------------------------------------------------------------
    /**
     * Handle action PresetSingleRegister in the provided background thread with the provided
     * parameters.
     */
    private void handleActionPSR(int slaveAddress, int registerAddress, int registerValue) {
    	// Function 6 write with a 75 ms reply timeout.
    	ModbusTransaction trans = new WriteHoldingRegister(slaveAddress,registerAddress,registerValue);
        execService.submit(trans);
    }
//	    ---------------------------------------------------------------------
    /**
     * Handle action PresetMultipleRegisters in the provided background thread with the provided
     * parameters.
     */
    private void handleActionPMR(int slaveAddress, int registerAddress, int numRegisters, int[] regData) {
    	// Sent as one function-6 write per register, not as a single block write.
    	ModbusTransaction trans = new WriteMultipleRegisters(slaveAddress,registerAddress,numRegisters,regData);
        execService.submit(trans);
    }
 
    /**
     * Limits the D2xx library to a single vendor and product ID pair; a false return is only
     * logged.
     */
    private void SetupD2xxLibrary()
	{
//  	restrict the library to the device's vid/pid

		if (!ftD2xx.setVIDPID(0x0403, 0xada1))
			FileLogger.appendLog(false,"setVIDPID Error");
	}  
	
    /**
     * Returns true when Modbus transactions are still running
     */
    public boolean isBusy() {
    	// Queued tasks appear only in the log; the return value reflects only a task that is
    	// executing.
    	FileLogger.appendLog(true,"isBusy queue size: " + execService.getQueue().size() + " active: " + execService.getActiveCount());
    	return execService.getActiveCount() > 0;
    }
  
    /**
     * Reports whether a task of the given class is pending; the queue is not
     * inspected, so this always returns false
     */
    public boolean isPending(Class<? extends Callable<?>> clazz){
    	boolean pending = false;
    	execService.getQueue();
    	return pending;
    }
    
    /**
     * Builds the common broadcast. Null data becomes an empty array, so receivers always get a
     * byte array. RETURN_PROGRESS_VALUE holds the slave's average transaction time: 3 requests
     * totalling 360 ms give 120. A missing or non-positive count is treated as 1 and a missing
     * total as 0, so an unseen slave reports 0. Callers may overwrite that extra afterwards, as
     * FirmwareTask does.
     */
    private Intent createIntent(String action, int slaveAddress, int function, int status,
    		byte[] data){
    	if (data == null){
    		data = new byte[0];
    	}
    	String hexstring = FileLogger.bytesToHex(data);
		FileLogger.appendLog(true,"RHR response " + status + " data: " + hexstring
				+ " from function: " + function + " slave: " + slaveAddress);

//	    Notify calling activity
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(RETURN_STATUS, status);
		broadcastIntent.putExtra(SLAVE_ADDRESS, slaveAddress);
		broadcastIntent.putExtra(FUNCTION, function);
		broadcastIntent.putExtra(RETURN_BYTES, data);
		broadcastIntent.putExtra(RETURN_SENT_MODBUS, numberSentModbusMessages);
		broadcastIntent.putExtra(RETURN_RECV_MODBUS, numberReceivedModbusMessages);
		broadcastIntent.putExtra(RETURN_RTRY_MODBUS, numberRetryModbusMessages);
		
		broadcastIntent.putExtra(RETURN_DEBUG_STRING, hexstring);
		// The initial 1 is overwritten by the map lookup two lines down; the null check below
		// restores it.
		Integer count = 1;
		Long elap = currentElapsed.get(slaveAddress);
		count = currentReqs.get(slaveAddress);
		if (count == null || count <=0){
			count = 1;
		}
		if (elap == null){
			elap = 0L;
		}
		long avgMS = elap / count;
		broadcastIntent.putExtra(RETURN_PROGRESS_VALUE, avgMS);
		
		return broadcastIntent;
    }
    
    /**
     * Asks the UI to start a rescan instead of starting one here; all numeric fields are 0.
     */
    private void broadcastDoRescan(){
    	byte[]data = new byte[0];
    	Intent startRescan = createIntent(ACTION_DO_RESCAN, 0, 0, 0, data);
    	sendBroadcast(startRescan);
    }
    
    private void autoAssign(){
    	// Queries the hardware ID of each already-addressed device below the default address
    	// before discovery; each reply's device info is written to the log.
    	queryDeviceHardwareIDs(currentDevices);
		   
//		   Notify calling activity to clear the index search tab of devices
    	byte[]data = new byte[0];
    	
    	Intent startRescan = createIntent(ACTION_AUTOASSIGN_START, 0, 0, 0, data);
		sendBroadcast(startRescan);

		int status;

//		We will always discover from the first device to the last
		int id_hash = 0x01;
		int bof = 0;
		int send_id = 0;

		// Walks hash columns 1 to 245 and stops early once no free address is left. OK assigns the
		// next free address and stays on the same column to find more devices. TIMEOUT moves to
		// the next column with back-off 0, and so does an exception. Any other status, such as a
		// collision, CRC error or echo mismatch, goes to collision resolution.
		while (id_hash < 246 && availDevices.size() > 0){
//			Devices will respond their hardware ID if their that many slots from the left
			Intent intent = createIntent(ACTION_AUTOASSIGN_DEVICE, id_hash, 0x65, 0, data);
			sendBroadcast(intent);
			
			// The reset-backoff flag is always set on the first query of a column and on each
			// retry of that column.
			QueryHardwareIDWithHash query = new QueryHardwareIDWithHash(bof, send_id, true, id_hash);
			try {
				// Runs synchronously on the worker thread, because autoAssign is called only from
				// RescanNetwork.
				status = query.call();
				if (status == RETURN_STATUS_OK){
// 					We found a single responding device!
					int assign = availDevices.remove(0);
					// deviceInfo was filled in by QueryHardwareID.autoRespond when the OK reply
					// was parsed.
					AssignFixedAddress af = new AssignFixedAddress(query.deviceInfo.idBytes, assign);
					status = af.call();
					if (status != RETURN_STATUS_OK){
						FileLogger.appendLog(false,"Unable to assign " + assign + " to device: " + query.deviceInfo);
					} else {
						currentDevices.add(assign);
//						Notify the calling thread that we found a device
						intent = createIntent(ACTION_FOUND_DEVICE, assign, 0x66, status, data);
						sendBroadcast(intent);
					}
				} else if (status == RETURN_STATUS_TIMEOUT){
//					4. There are no responses from that hash/column, and no more devices
//					5. Move to the next column right and reset the back-off to "0".
					id_hash++;
					bof = 0;
				} else {
					FileLogger.appendLog(false,"QueryWithHash failure: Performing discovery collision; bof: " + bof + " id_hash: " + id_hash);
					// The returned back-off is kept and the column stays the same, so the next
					// pass queries that column again with this back-off and the reset flag set.
					bof = performDiscoveryCollisionQuery(bof, id_hash);
				}
			} catch (Exception e) {
				FileLogger.appendLog("!!! Unhandled exception in autoAssign",e);
				// The same query would fail again: move on to the next column.
				id_hash++;
				bof = 0;
			}
			
		}
    }

    /**
     * Resolves a hash/column with 2 or more responses: increases the back-off (up to 4),
     * sends a ResetBackoff query, then regular QueryWithHash queries, assigning each
     * device that answers alone. Returns the back-off used.
     */
    private int performDiscoveryCollisionQuery(int bof, int id_hash){
		// Back-off rises by 1 per collision and stops at 4. The loop sends ids 0 through bof²
		// inclusive: bof 1 sends 2 queries, bof 2 sends 5, and bof 4 sends 17. Only the first
		// query carries the reset flag. The first non-OK status ends the pass early. If no free
		// address is left, remove(0) throws IndexOutOfBoundsException, which the catch logs before
		// the loop moves to the next id.
		if (bof < 4) bof++;
		boolean reset_backoff_flag = true;
		for (int send_id = 0; send_id <= Math.pow(bof, 2); send_id ++){
			QueryHardwareIDWithHash query = new QueryHardwareIDWithHash(bof, send_id, reset_backoff_flag, id_hash);
			try {
				int status = query.call();
				if (status == RETURN_STATUS_OK){
//					Identified a particular device
					int assign = availDevices.remove(0);
					AssignFixedAddress af = new AssignFixedAddress(query.deviceInfo.idBytes, assign);
					status = af.call();
					if (status != RETURN_STATUS_OK){
						FileLogger.appendLog(false,"Unable to collision/assign " + assign + " to device: " + query.deviceInfo);
					} else {
						currentDevices.add(assign);
						Intent intent = createIntent(ACTION_FOUND_DEVICE, assign, 0x66, status, new byte[0]);
						sendBroadcast(intent);
					}
				} else {
//					If it 'timed out' (no response), then it may have found all devices in that column
					return bof;
				}
			} catch (Exception e) {
				FileLogger.appendLog("!!! Unhandled exception in autoAssign",e);
			}
			reset_backoff_flag = false;
		}
		return bof;
    }
    
    private Map<Integer,DeviceHashAndID> queryDeviceHardwareIDs(List<Integer> devices){
    	// A TreeMap keeps the results ordered by address. The status from call() is not checked:
    	// after a timeout deviceInfo is still null and is stored that way, and a parsing exception
    	// skips only that device.
    	Map<Integer,DeviceHashAndID> res = new TreeMap<Integer,DeviceHashAndID>();
    	for (Integer mda: devices){
    		if (mda < S49device.DEFAULT_SLAVE_ADDRESS){
	    		QueryHardwareID trans = new QueryHardwareID(mda);
	    		try {
					trans.call();
					res.put(mda, trans.deviceInfo);
				} catch (Exception e) {
					FileLogger.appendLog("!!! Exception querying hardware id: ", e);
				}
    		}
    		
    	}
    	return res;
    }
    
    private static class DeviceHashAndID {
    	/**
    	 * Copies the ID into its own 12-byte array, so a later change to the caller's array does
    	 * not affect it. A shorter input leaves trailing zeros, and a longer one makes arraycopy
    	 * throw.
    	 */
    	public DeviceHashAndID(int mda, int hash, byte[] idBytes, String id) {
			this.mda = mda;
			this.hash = hash;
			this.id = id;
    		System.arraycopy(idBytes, 0, this.idBytes, 0, idBytes.length);
		}
    	int mda;
    	int hash;
    	String id;
    	byte[] idBytes = new byte[12];
    	public String toString(){
    		return mda + " " + hash + " " + id; 
    	}
    	
    }
    /**
     * Base for every Modbus exchange. call() returns a status code, and the class is an inner
     * class so it can update the service's counters and latency maps and broadcast through the
     * service.
     */
    private class ModbusTransaction implements Callable<Integer> {
		private String cmd;
		/**
		 * Reply budget in milliseconds for each command; doTransaction resets its working copy
		 * from this value before every command.
		 */
		private long timeout;
		/**
		 * Polling interval in milliseconds between checks of the receive buffer.
		 */
		private long sleep = 20;
		private int function = 0;
		
		/**
		 * When false, doTransaction does not call autoRespond, so the caller reads only the
		 * returned status.
		 */
		boolean autoRespond = true;
		private long tstart = 0;
		private String type = "";
		/**
		 * Number of commands sent per transaction. Subclasses with several commands set it, and
		 * doTransaction counts it down and then restores it.
		 */
		int loopCount = 1;
		/**
		 * Disables the single CRC retry in call().
		 */
		boolean noRetry = false;
    	public ModbusTransaction(String cmd, long timeout) {
			super();
			this.type = this.getClass().getSimpleName();
			this.cmd = cmd;
			this.timeout = timeout;
			// The function code is read from the outgoing command with the response parser, since
			// both frames start with the slave and function bytes.
			this.function = modbusUtils.getModbusFunctionFromResponseRTU(cmd);
			FileLogger.appendLog(true,"$$$ Created " + this.toString());
		}
		
		protected String getCommand(int loop){
			return cmd;
		}
		protected int getFunction(){
			return function;
		}

		public long getTimeout() {
			return timeout;
		}
		public void setTimeout(long timeout) {
			this.timeout = timeout;
		}
		
		public boolean isAutoRespond() {
			return autoRespond;
		}
		public void setAutoRespond(boolean autoRespond) {
			this.autoRespond = autoRespond;
		}

		public boolean getNoRetry() {
			return noRetry;
		}
		public void setNoRetry(boolean noRetry) {
			this.noRetry = noRetry;
		}
		
		/**
		 * Log text: thread name, class name, the command in hex (empty for subclasses that pass ""
		 * and keep their commands elsewhere), plus the elapsed time once started or the timeout
		 * before that.
		 */
		public String toString(){
			String timeInfo = "";
			if (tstart > 0){
				timeInfo += " elapsed: " + (System.currentTimeMillis() - tstart);
			} else {
				 timeInfo += " timeout: " + this.timeout;
			}
			StringBuffer buf = new StringBuffer();
			buf.append(Thread.currentThread().getName()).append(" ");
			buf.append(type.toString()).append(" ");
			buf.append(FileLogger.bytesToHex(cmd));
			buf.append(timeInfo);
			return buf.toString();
		}
		
		
		/**
		 * Allows at most one retry, and only after BAD_CRC. A CRC error on the second try is
		 * returned as is, and the counter records one retry.
		 */
		public Integer call() throws Exception {
			int status = doTransaction();
			if  (status == RETURN_STATUS_BAD_CRC && ! getNoRetry()) {
				numberRetryModbusMessages++;
				status = doTransaction();
			}
			 return status;
		}

		/**
		 * Sends each command in turn and waits for its reply. Processing stops at the first
		 * command whose reply is not OK. If any reply is missing, the result is TIMEOUT, or
		 * BAD_CRC when bytes were left unparsed. Slave 0 is treated as a broadcast: no reply is
		 * required and autoRespond still runs.
		 */
		protected Integer doTransaction() {
			FileLogger.appendLog(false,"*** Running " + this.toString());
			this.tstart = System.currentTimeMillis();
			
			int status = RETURN_STATUS_OK;
			long curSleep;
			
			byte[] data = new byte[0];
			
			// Counts down once for each complete reply, so 0 means every command got one.
			int loop = loopCount;
			int loopCountSave = loopCount;
			int slave = -1;
			// This local shadows the field and starts at 0, so checkModbusExtendedErrors sees 0
			// for the first reply and that reply's function for later ones.
			int function = 0;
			// Working copy, so the field stays unchanged for the next command and for a retry.
			long timeout = this.timeout;
			
			// The post-decrement in the condition runs the body loopCount times: with 2 commands,
			// i takes 0 and 1. A non-OK status ends the loop before later commands are sent.
			for (int i = 0; loopCount-- > 0 && status == RETURN_STATUS_OK; i++){
//				Reset buffers and flag any received data during processing as a completion error
                UARTData.resetBuffer();		
                UARTData.setTransactionActive(true);
				
				String cmd = getCommand(i);
				// The slave is taken from the first command, so latency statistics are kept under
				// the target address even when no reply arrives.
				if (slave == -1){
					slave = modbusUtils.getModbusSlaveAddressFromResponseRTU(cmd);
				}
				
//				Write to the UART
		    	mFTDIUARTService.sendMessage(cmd);
		    	
		    	numberSentModbusMessages++;
		    	
//				Wake up the thread that monitors for a reply
                UARTData.wakeupReadThread();
                
//				Wait for timeout or reply message to arrive
				curSleep = (long) (sleep * 1.5);
				while (timeout > 0){
					try {
						Thread.sleep(curSleep);
						timeout -= curSleep;
						curSleep = sleep;
					} catch (InterruptedException e) {
				    	FileLogger.appendLog(false,"!!! Interrupted " + this.toString());
						// An interrupt ends both the wait and every remaining command.
						loopCount = 0;
						timeout = 0;
						break;
					}
					
					String buf = UARTData.getBuffer();

					if (! modbusUtils.checkCompleteModbusResponseRTU(buf)){
						FileLogger.appendLog(true,"Incomplete response");
						// The loop keeps polling until the budget runs out; a partial frame counts
						// neither as received nor as a reply.
						continue;
					}
					numberReceivedModbusMessages++;
					
	       		
					// A complete frame ends waiting whatever its status, so a bad reply is not
					// followed by more polling.
					timeout = 0;
					int rfunc = modbusUtils.getModbusFunctionFromResponseRTU(buf);
					int rslave = modbusUtils.getModbusSlaveAddressFromResponseRTU(buf);
					
					status = RETURN_STATUS_OK;
					
					// A set high bit on the function code marks a Modbus exception reply, which is
					// checked before the CRC.
					if ((rfunc & 0x80) != 0){
						status = RETURN_STATUS_RESPONSE_ERROR;
						FileLogger.appendLog(true,"Error returned");
					} else if (!modbusUtils.checkModbusCRCFromResponseRTU(buf)){
						status = RETURN_STATUS_BAD_CRC;
						FileLogger.appendLog(true,"BAD_CRC returned");
					}
						
					if (status == RETURN_STATUS_OK){
						byte[] datai = modbusUtils.getModbusDataFromResponseRTU(buf);
						// Subclasses can reject a reply whose frame is valid; the hash query uses
						// this to check its echoed fields.
						status = checkModbusExtendedErrors(function, rfunc, datai);
						// The first reply sets the function, slave and data. Later payloads are
						// appended in command order, so a 100 + 74 register scan returns one
						// combined array.
						if (i == 0){
							function = rfunc;
							slave = rslave;
							data = datai;
						} else {
//							append to the previous responses
							byte[]tmp = new byte[data.length + datai.length];
							System.arraycopy(data, 0, tmp, 0, data.length);
							System.arraycopy(datai, 0, tmp, data.length, datai.length);
							data = tmp;
						}
					}

					UARTData.resetBuffer();
					
					// Counted for any complete frame, even an error or bad CRC, so such a reply
					// takes the autoRespond path below instead of becoming a timeout.
					loop--;
					break;
				}
//				Restore the timeout for the next command
				timeout = this.timeout;
			}
		
			// Time is measured from before the first command across all commands. Broadcasts to
			// slave 0 are counted even without a reply.
			if (loop == 0 || slave == 0){
				long now = System.currentTimeMillis();
				long elap = now - tstart;
				Long ce = currentElapsed.get(slave);
				if (ce == null){
					ce = 0L;
				}
				Integer re = currentReqs.get(slave);
				if (re == null){
					re = 0;
				}
				currentElapsed.put(slave, elap + ce);
				currentReqs.put(slave,re+1);
			}				
			
			FileLogger.appendLog(false,"*** Done status: " + status + " bytes: " + data.length + "\n    --- " + this.toString());
			// With a reply missing and a non-zero slave, the status is overwritten. Leftover bytes
			// give BAD_CRC, which lets call() retry, and an empty buffer gives TIMEOUT. In every
			// other case autoRespond gets the status as it stands, including error statuses.
			if (loop != 0 && slave != 0){
				if (UARTData.getBuffer().length() > 0) {
					status = RETURN_STATUS_BAD_CRC;
				} else {
					status = RETURN_STATUS_TIMEOUT;
				}
				FileLogger.appendLog(false,"!!! Did not receive a valid response");
			} else if (autoRespond){
				this.autoRespond(status, slave, function, data);
			}
			UARTData.setTransactionActive(false);

//			Restore the command count so a retry sends the commands again
			loopCount = loopCountSave;

			return status;
		}

//		Management class can select to over-ride this, or individual classes can
		protected int checkModbusExtendedErrors(int function, int rfunc, byte[] datai) {
			return RETURN_STATUS_OK;
		}

		/**
		 * Picks the action from the runtime class name. ReadHoldingRegister and
		 * ReadMultipleRegisters map to RHR_RESP. WriteHoldingRegister, WriteMultipleRegisters and
		 * FirmwareWriteBlock map to PSR_RESP. A name with neither word, such as
		 * FirmwareInitialize, is logged and gets no broadcast.
		 */
		protected void autoRespond(int status, int slave, int function, byte[] data){
			String action = null;
			Intent intent;
			if (this.type.indexOf("Read") >= 0) {
				action = ACTION_RHR_RESP;
			} else if (this.type.indexOf("Write") >= 0) {
				action = ACTION_PSR_RESP;
			} else {
				FileLogger.appendLog(false,"!!! Cannot respond to " + this.type);
				return;
			}

			intent = createIntent(action, slave, function, status, data);
			sendBroadcast(intent);
		}

    }
    
    private class ReadHoldingRegister extends ModbusTransaction {
    	public ReadHoldingRegister(int slaveAddress, int registerAddress) {
    		this(slaveAddress, registerAddress, 60);
    	}
    	public ReadHoldingRegister(int slaveAddress, int registerAddress, long timeout) {
    		// Function 3 read of one register; the default 60 ms budget can be replaced, as the
    		// rescan does with 125 ms.
    		super(modbusUtils.createModbusQueryRTU(slaveAddress, 0x03, registerAddress,
        			0x0001), timeout);
    	}

    }

    private class ReadMultipleRegisters extends ModbusTransaction {
    	private String[] cmds = null;
    	public ReadMultipleRegisters(int slaveAddress, int registerAddress, int numRegisters) {
    		// Passes an empty command because the real ones are kept in cmds; the 100 ms budget
    		// applies per command.
    		super("",100);
    		
			// Over 100 registers gives two commands, each with 200 ms: the first 100, then the
			// rest from registerAddress + 100. For 174, that means 100 and then 74.
			if (numRegisters > 100){
				loopCount = 2;
				setTimeout(200);
				cmds = new String[2];
				cmds[0] = modbusUtils.createModbusQueryRTU(slaveAddress, 0x03, registerAddress, 100);
				cmds[1] = modbusUtils.createModbusQueryRTU(slaveAddress, 0x03, registerAddress+100,
						numRegisters - 100);
			} else {
				cmds = new String[1];
				cmds[0] = modbusUtils.createModbusQueryRTU(slaveAddress, 0x03, registerAddress,
						numRegisters);
			}
		}
		
		/**
		 * Indexed by doTransaction's loop counter, from 0 up to loopCount - 1.
		 */
		protected String getCommand(int loop){
			return cmds[loop];
		}
    }
    
    private class WriteHoldingRegister extends ModbusTransaction {
		public WriteHoldingRegister(int slaveAddress, int registerAddress, int registerValue) {
			// Function 6 single-register write with a 75 ms budget.
			super(modbusUtils.createModbusPresetRTU(slaveAddress, 0x06, registerAddress,
	    			     registerValue), 75);
		}
    	
    }
    
    private class WriteMultipleRegisters extends ModbusTransaction {
    	private String[] cmds = null;

    	public WriteMultipleRegisters(int slaveAddress, int registerAddress, int numRegisters, int[] values) {
    		// The budget grows with the count and applies to each command, because doTransaction
    		// restores it per write: 4 registers give 300 ms for each of the 4 writes.
    		super("",75L * numRegisters);
			cmds = new String[numRegisters];
			loopCount = numRegisters;
			// values must hold at least numRegisters entries; register i is written with values[i]
			// at registerAddress + i.
			for(int i = 0; i < cmds.length; i++){
				cmds[i] = modbusUtils.createModbusPresetRTU(slaveAddress, 0x06, registerAddress + i,
						values[i]);
			}
    	}

		protected String getCommand(int loop) {
			return cmds[loop];
		}
    }

    private class FullscanDevice extends ReadMultipleRegisters {
		
		public FullscanDevice(int slaveAddress) {
			// All 174 registers, read as 100 and then 74.
			super(slaveAddress, S49device.REGISTER_BASE, S49device.REGISTER_MAX);
		}

		/**
		 * Sends its combined data as DEVICE_DATA instead of RHR_RESP, so the UI can tell a full
		 * scan from a plain read.
		 */
		protected void autoRespond(int status, int slave, int function, byte[] data) {
			Intent intent = createIntent(ACTION_DEVICE_DATA, slave, function, status, data);
			sendBroadcast(intent);
		}
    	
    }
    
    private class MakeLTASlave extends WriteHoldingRegister {
		public MakeLTASlave() {
//   		Broadcast write
			super(0, S49device.REGISTER_NOOP_LTASLAVE, 0x2A);
			setTimeout(25);
		}

		/**
		 * The status from the exchange is ignored and OK is returned, so call() never retries this
		 * write.
		 */
		protected Integer doTransaction(){
			super.doTransaction();

//			For the broadcast, we don't have a response
			return RETURN_STATUS_OK;
		}

		/**
		 * With slave 0, doTransaction reaches autoRespond even when no reply arrives, so this line
		 * is logged each time the write runs with that slave.
		 */
		protected void autoRespond(int status, int slave, int function, byte[] data) {
			FileLogger.appendLog(false,"!!! Unexpected happiness from NOOP_LTASLAVE write");				
		}
    	
    }
    
    private class QueryHardwareID extends ModbusTransaction {
    	public QueryHardwareID(String cmd) {
    		// A 150 ms budget, shared by the plain query and the hash query.
    		super(cmd,150);
		}
    	public QueryHardwareID(int mda) {
    		this(modbusUtils.createModbusQueryHardwareID(mda));
		}

    	/**
    	 * Null until a reply is parsed in autoRespond; it stays null after a timeout.
    	 */
    	DeviceHashAndID deviceInfo;
    	
    	int returnStatus;
    	byte[] returnData;
    	int function;
		protected void autoRespond(int status, int slave, int function, byte[] data) {
			this.returnStatus = status;
			this.returnData = data;
			this.function = function;

//			TODO:  This should be easy to test for with a checksum!  Reject if mismatch
			int pos = function == 0x65 ? 3 : 0; 
			int sendHashBytes = function == 0x64 ? 2 : 1;
			
			int hash = data[pos++] & 0xFF;
			if (sendHashBytes > 1){
				// Masking after the shift keeps only the high byte, so a sign-extended byte cannot
				// spill into the upper bits.
				hash = (hash | (data[pos++] << 8 & 0xFF00)); 
			}
			
			byte[] idBytes = new byte[12];
			int idOffset = pos;  //  used later
			// Three 32-bit little-endian words: bytes 01 00 00 00 give id0 = 1.
			int id0 = data[pos++] & 0xFF;
			id0 = (id0 | (data[pos++] << 8 & 0xFF00));
			id0 = (id0 | (data[pos++] << 16 & 0xFF0000));
			id0 = (id0 | (data[pos++] << 24 & 0xFF000000));
			int id1 = data[pos++] & 0xFF;
			id1 = (id1 | (data[pos++] << 8 & 0xFF00));
			id1 = (id1 | (data[pos++] << 16 & 0xFF0000));
			id1 = (id1 | (data[pos++] << 24 & 0xFF000000));
			int id2 = data[pos++] & 0xFF;
			id2 = (id2 | (data[pos++] << 8 & 0xFF00));
			id2 = (id2 | (data[pos++] << 16 & 0xFF0000));
			id2 = (id2 | (data[pos++] << 24 & 0xFF000000));

// 			TODO: check sanity
			String id = String.format("%08X%08X%08X", id2, id1, id0);
			
			for (int i = 0; i < idBytes.length; i++){
				idBytes[i] = data[idOffset + i];
			}
			
			deviceInfo = new DeviceHashAndID(slave, hash, idBytes, id);

			FileLogger.appendLog(false,"Device info: " + deviceInfo.toString());
		}
    	
    }
    
    private class QueryHardwareIDWithHash extends QueryHardwareID {
		private int sentBof;
		private int sentBackoff;
		private int sentId;
		private int sentHash;
		/**
		 * Stores what was sent so the reply echo can be compared; the reset flag is stored as 1 or
		 * 0 to match the echoed byte.
		 */
		public QueryHardwareIDWithHash(int bof, int send_id, boolean reset_backoff_flag, int hash) {
			super(modbusUtils.createModbusQueryHardwareIDWithHash(bof, send_id, reset_backoff_flag, hash));
			this.sentBof = bof;
			this.sentBackoff = reset_backoff_flag ? 1 : 0;
			this.sentId = send_id;
			this.sentHash = hash;
		}

		protected void autoRespond(int status, int slave, int function, byte[] data) {
			super.autoRespond(status, slave, function, data);
		}
	
//	Verify the hardware ID query response echoes are proper
	@Override
	protected int checkModbusExtendedErrors(int function, int rfunc, byte[] datai) {
		// The first four payload bytes must echo back-off, id, reset flag and hash. Any difference
		// returns QUERY_HASH_MISMATCH, which autoAssign treats like a collision. The hash is
		// compared as one byte, and columns up to 245 fit in it.
		int cursor = 0;
		int status = RETURN_STATUS_OK;
		int bof =  datai[cursor++] & 0xFF;
		int id =   datai[cursor++] & 0xFF;
		int backoff =  datai[cursor++] & 0xFF;
		int hash =  datai[cursor++] & 0xFF;
		if (sentBof != bof){
			status = RETURN_STATUS_QUERY_HASH_MISMATCH;
		} else if (sentId != id){
			status = RETURN_STATUS_QUERY_HASH_MISMATCH;
		} else if (sentBackoff != backoff){
			status = RETURN_STATUS_QUERY_HASH_MISMATCH;
		} else if (sentHash != hash){
			status = RETURN_STATUS_QUERY_HASH_MISMATCH;
		}
		return status;
	}
		
    }
    
    private class AssignFixedAddress extends ModbusTransaction {
    	public AssignFixedAddress(byte[]id, int newMDA) {
    		// Sends the new address with the device's raw 12-byte ID, so only the device with that
    		// ID should take it.
    		super(modbusUtils.createModbusAssignFixedAddress(newMDA, id), 150);
    		this.newMDA = newMDA;
		}

    	int newMDA;
    	
		/**
		 * Called for any complete reply, whatever its status, so this message alone does not show
		 * the assignment was accepted.
		 */
		protected void autoRespond(int status, int slave, int function, byte[] data) {
			FileLogger.appendLog(false,"Successfully auto assigned: " + slave + " => " + newMDA);
		}
    	
    }
    
    private class FirmwareInitialize extends ModbusTransaction {
    	public FirmwareInitialize(int mda, int imageId, int numBlocks) {
    		// A 10 s budget, since the device may take a while to prepare for the image.
    		super(modbusUtils.createModbusFirmwareInit(mda, imageId, numBlocks),10000);
    	}

		protected void autoRespond(int status, int slave, int function, byte[] data) {
			super.autoRespond(status, slave, function, data);
			FileLogger.appendLog(false,"Successfully initialized firmare write: " + slave);
		}
    	
    }

    private class FirmwareWriteBlock extends ModbusTransaction {
    	public FirmwareWriteBlock(int mda, int imageId, int blockSeqID, int blockSize, byte[]data) {
    		super(modbusUtils.createModbusFirmwareWrite(mda, imageId, blockSeqID, blockSize, data), 75);
    	}
    	
 		protected void autoRespond(int status, int slave, int function, byte[] data) {
			super.autoRespond(status, slave, function, data);
			
			// Reads a 32-bit little-endian sequence number from payload bytes 2 to 5: bytes 05 00
			// 00 00 give 5.
			int cidx = 2;
			int seq = 0;
			seq = ((data[cidx++] << 0) & 0x000000ff);
			seq = ((data[cidx++] << 8) & 0x0000ff00) | seq;
			seq = ((data[cidx++] << 16) & 0x00ff0000) | seq;
			seq = ((data[cidx++] << 24) & 0xff000000) | seq;

			FileLogger.appendLog(true,"Wrote block: " + seq);
		}
   	
    }

    
	public void replaceFirmware(int mda, File f){
		// Queued behind any pending transactions; the firmware task then holds the worker until it
		// finishes.
		FirmwareTask pbs = new FirmwareTask(mda, f);
		execService.submit(pbs);
	}
	
    /**
     * Updates all present devices one at a time
     */
    private class UpdateFoundDevices implements Callable<Void> {
		public Void call() throws Exception {
			
			// Runs on the worker, so RescanNetwork and autoAssign, which change currentDevices,
			// cannot run during this loop.
			FileLogger.appendLog(false,"Update " + currentDevices.size() + " devices");

			//			Skip the broadcast devices.
			for (int mda: currentDevices){
				if (mda != S49device.DEFAULT_SLAVE_ADDRESS){
					FullscanDevice fullscan = new FullscanDevice(mda);
					int ret = fullscan.call();
					if (ret != RETURN_STATUS_OK){
						// The first failed scan asks the UI for a rescan and stops, so later
						// devices are not scanned this time.
						FileLogger.appendLog(false,"!!! Existing device fullscan failed: " + mda + " rescanning");
						broadcastDoRescan();
//						exit list looping
						break;
					}
				}
			}

			return null;
		}
    }
    
    
    /**
     * Performs the entire network rescan including auto-assign if floating devices exist
     */
    private class RescanNetwork implements Callable<Void> {
		public Void call() throws Exception {
//			Notify calling activity to clear the index search tab
	    	byte[] data = new byte[0];
	    	
	    	Intent startRescan = createIntent(ACTION_RESCAN_START, 0, 0, 0, data);
			sendBroadcast(startRescan);

			try {
				// Gives the UI 2 s after RESCAN_START before probing starts; an interrupt during
				// the wait is ignored.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

			int timeout = 125;

			List<Integer> found = new ArrayList<Integer>(246);
			List<Integer> avail = new ArrayList<Integer>(246);

			int status;
			// Latency averages restart with each rescan.
			currentElapsed.clear();
			currentReqs.clear();
			
			// Probes every address up to and including the default address, so a device that has
			// no address of its own is probed last.
			for (int mda = S49device.MIN_SLAVE_ADDRESS; mda <= S49device.DEFAULT_SLAVE_ADDRESS; mda++){
				Intent intent = createIntent(ACTION_SCAN_DEVICE, mda, 0x03, 0, data);
				sendBroadcast(intent);

				
				ReadHoldingRegister rhr = new ReadHoldingRegister(mda,S49device.REGISTER_MDA,timeout);
//				How do we do this for a broadcast?
				rhr.setAutoRespond(false);
				if (mda == S49device.DEFAULT_SLAVE_ADDRESS){
					// At the default address a bad CRC is not retried and goes straight to the
					// floating-device branch.
					rhr.setNoRetry(true);
				}
				status = rhr.call();
				
				// Each responding address is also fully scanned at once, so the UI gets its
				// register data during the rescan.
				if (status == RETURN_STATUS_OK){
				
					found.add(mda);
					
					intent = createIntent(ACTION_FOUND_DEVICE, mda, rhr.getFunction(), 0, null);
					sendBroadcast(intent);
					
					if (new FullscanDevice(mda).call() != RETURN_STATUS_OK){
						FileLogger.appendLog(false,"!!! Fullscan failed after FOUND_DEVICE: " + mda);
					}
				} else if (status == RETURN_STATUS_TIMEOUT){
					if (mda != S49device.DEFAULT_SLAVE_ADDRESS){
						// Timed-out addresses count as free, but the default address is never
						// handed out.
						avail.add(mda);
					}
				} else {
					// Any reply that is neither OK nor a timeout marks a floating device, and only
					// one default-address entry is added. For a normal address the device is also
					// sent two writes that put its address back to the default, with a 200 ms
					// pause between them, and that address is treated as free.
					if (! found.contains(S49device.DEFAULT_SLAVE_ADDRESS)) {
						found.add(S49device.DEFAULT_SLAVE_ADDRESS);
						//	Notify activity also we have a floating device
						intent = createIntent(ACTION_FOUND_DEVICE, S49device.DEFAULT_SLAVE_ADDRESS, rhr.getFunction(), 0, null);
						sendBroadcast(intent);
					}
					if (mda != S49device.DEFAULT_SLAVE_ADDRESS){
						avail.add(mda);
						FileLogger.appendLog(false,"Garbage reading device: " + mda + " resetting to 246");
						
						WriteHoldingRegister unlock = new WriteHoldingRegister(mda, S49device.REGISTER_PSWW, 0x0123);
						unlock.setAutoRespond(false);
						unlock.setNoRetry(true);
						status = unlock.call();
						
						Thread.sleep(200);
						
//						Set the device address back to 246
						WriteHoldingRegister addr_unlock = new WriteHoldingRegister(
								mda, S49device.REGISTER_MDA, S49device.DEFAULT_SLAVE_ADDRESS);
						addr_unlock.setAutoRespond(false);
						addr_unlock.setNoRetry(true);
						status = addr_unlock.call();

					}
//					NEED TO DEAL WITH THE COLLIDING
				}
				// Stops after 64 entries, including the default-address entry, which matches the
				// capacity of currentDevices.
				if (found.size() >= 64){
					break;
				}
			}

			boolean hasFloatingDevices = found.contains(S49device.DEFAULT_SLAVE_ADDRESS);
			FileLogger.appendLog(false,"Found devices: " + found);
			FileLogger.appendLog(false,"Available mda: " + avail);
			FileLogger.appendLog(false,"Floating/246 found: " + hasFloatingDevices);
			
			// Both lists are replaced, not merged, so addresses assigned before this rescan are
			// dropped unless they answered again.
			currentDevices = found;
			availDevices = avail;
			
			// autoAssign runs in this same task, so discovery finishes before the next queued task
			// starts.
			if (hasFloatingDevices){
				autoAssign();
			}
			return null;
		}
    }

    private class FirmwareTask implements Callable<Void> {
    	private int mda;
    	private File file;
    	
    	
		public FirmwareTask(int mda, File file) {
			super();
			this.mda = mda;
			this.file = file;
		}


		public Void call() {
			int status = 0;
			
			BufferedInputStream input = null; 
			try{
				int len = (int) file.length();
				int blocksize = 240;
				int imageId = 1;
				// Ceiling division into 240-byte blocks: a 1000-byte file gives 4 full blocks plus
				// one of 40 bytes, so 5 blocks. The progress maximum of expected + 2 allows for
				// the setup and finish steps, 7 in this example.
				int expected = (len / blocksize) + ((len % blocksize) != 0 ? 1 : 0);
				int count = 0;

				Intent intent = createIntent(ACTION_FIRMWARE_PROGRESS, mda, 0x67, 0, new byte[0]);
				// Replaces the latency average that createIntent put under this key with a
				// progress position.
				intent.putExtra(RETURN_PROGRESS_VALUE, (long)0);
				intent.putExtra(RETURN_PROGRESS_MAX, (long)(expected + 2));
				intent.putExtra(RETURN_DEBUG_STRING, "Initializing firmware download");
				sendBroadcast(intent);

//				First enter advanced mode and boot up into bootloader mode
				WriteHoldingRegister mode = new WriteHoldingRegister(this.mda, S49device.REGISTER_PSWW, 0x0549);
				mode.setAutoRespond(false);
				// Failing this first write aborts the update through the catch below. The next
				// write's failure is only logged, since the device may already be in the mode it
				// sets.
				status = mode.call();
				if (status != RETURN_STATUS_OK){
					throw new IOException("Unable to select advanced mode");
				}
				
//				WE should check to see if we are in bootloader mode or not
				WriteHoldingRegister bmode = new WriteHoldingRegister(this.mda, S49device.REGISTER_CMD, 0x0258);
				bmode.setAutoRespond(false);
				status = bmode.call();
				if (status != RETURN_STATUS_OK){
					FileLogger.appendLog(false,"Unable to enter firmware bootloader mode (already there?)");
				}

//				wait for the bootloader
				Thread.sleep(2000);
				
//				Make sure 12s from last command to next one
				long timeMin = 12000L;
				// Marks the time before initialization so the wait below brings the gap to the
				// first block up to 12 s: if initialization took 3 s, the wait is 9 s.
				long ti = System.currentTimeMillis();

				FirmwareInitialize fwi = new FirmwareInitialize(this.mda, imageId, expected);
				fwi.setAutoRespond(false);
				status = fwi.call();

				
				
				if (status != RETURN_STATUS_OK){
					FileLogger.appendLog(false,"Unable to initialize firmware download (possibly already initialized?)");
				}
				
				long now = System.currentTimeMillis();
				
				if ((now - ti) < timeMin){
					intent.putExtra(RETURN_DEBUG_STRING, "Settling...");
					sendBroadcast(intent);
					Thread.sleep(timeMin - (now - ti));
				}
				
				
				input = new BufferedInputStream(new FileInputStream(file));

				while (count < expected){
					byte[] block = new byte[blocksize];
					
					// len counts the bytes still unread: with the 1000-byte example the fifth
					// block gets size 40 and the rest of its 240 bytes are zero-padded. len goes
					// negative after the last block, but the loop ends on count.
					int size = Math.min(blocksize, len);
					
					intent = createIntent(ACTION_FIRMWARE_PROGRESS, mda, 0x68, 0, new byte[0]);
					intent.putExtra(RETURN_PROGRESS_VALUE, (long)(count + 1));
					intent.putExtra(RETURN_PROGRESS_MAX, (long)(expected + 2));
					intent.putExtra(RETURN_DEBUG_STRING, "Writing block: " + count + "/" + expected + " length: " + size);
					sendBroadcast(intent);

					for (int i = 0; i < blocksize; i++){
						if (i < size){
							int val = input.read();
							// A file shorter than its reported length aborts the update with the
							// block and byte position in the message.
							if (val < 0){
								throw new IOException("Unable to read block: " + count + " byte: " + i);
							} else {
								block[i] = (byte) val;
							}
						} else {
							block[i] = 0x0;
						}
						
					}

					// The block is always 240 bytes long; size tells the device how many of them
					// are image data.
					FirmwareWriteBlock fwb = new FirmwareWriteBlock(this.mda, imageId, count, size, block);
					fwb.setAutoRespond(false);
					status = fwb.call();
					if (status != RETURN_STATUS_OK){
						throw new IOException("Unable to write block: " + count);
					}
					len -= blocksize;
					count++;
				}

				intent = createIntent(ACTION_FIRMWARE_PROGRESS, mda, 0, 0, new byte[0]);
				intent.putExtra(RETURN_PROGRESS_VALUE, (long)(expected + 2));
				intent.putExtra(RETURN_PROGRESS_MAX, (long)(expected + 2));
				intent.putExtra(RETURN_DEBUG_STRING, "Finished firmware update");
				sendBroadcast(intent);

				// Called from the worker: a possible 2 s reattach wait blocks here, and the new
				// rescan is queued to run after this task.
				rescanNetwork();
			} catch (Exception e){
				FileLogger.appendLog("!!! Replace firmware from: " + this.file.toString(), e);
				// Any failure sends progress 100 of 100 with the exception message, so the UI sees
				// the update end along with the error text.
				Intent intent = createIntent(ACTION_FIRMWARE_PROGRESS, mda, 0, 0, new byte[0]);
				intent.putExtra(RETURN_PROGRESS_VALUE, (long)100);
				intent.putExtra(RETURN_PROGRESS_MAX, (long)100);
				intent.putExtra(RETURN_DEBUG_STRING, "Exception: " + e.getMessage());
				sendBroadcast(intent);
			} finally {
				// The file stream is closed on success and on failure; a close error is only
				// logged.
				if (input != null){
					try {
						input.close();
					} catch (IOException ioe){
						Log.e(S49.LOGTAG, "Closing input stream", ioe);
					}
				}
			}

			return null;
		}

    	
    }
    
}
