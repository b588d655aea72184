/*
 * Bound Android service that opens one USB serial device through the D2xx library, sets its line
 * settings, writes outgoing strings and polls incoming bytes on a background thread.
 * setFTDIManager (or a later onRebind) must run first: it stores the manager and context, counts
 * attached devices, and when any exist calls connectFunction, which opens device index openIndex
 * and starts ReadThread, then setConfig. ReadThread and the other methods share ftDev and lock on
 * it while reading, reopening or closing; received bytes go to UARTData as strings.
 * disconnectFunction, called on detach and on destroy, stops the read loop and closes the device.
 */
package com.ralronor.s49ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;

public class FTDIUartService extends Service {

    /**
     * Size of readData and readDataToText, and the most bytes taken from the device in one read.
     */
    public static final int readLength = 512;
    /**
     * Static, so every instance shares the context stored by the last setFTDIManager;
     * connectFunction passes it to openByIndex.
     */
    static Context DeviceUARTContext;

    D2xxManager ftdid2xx;    
    static int iEnableReadFlag = 1;
    /**
     * -1 means no device counted or none found; it turns positive only when createDeviceList sees
     * devices.
     */
    int DevCount = -1;
    /**
     * Index of the open device, or -1; connectFunction compares it with openIndex to decide
     * whether to open again.
     */
    int currentIndex = -1;
    /**
     * Stays 0 in this code, so the first listed device is used; log messages show it plus one as
     * the port number.
     */
    int openIndex = 0;
    byte[] readData;
    char[] readDataToText;
    /**
     * A ReadThread keeps looping only while this field still points to it.
     */
    public ReadThread read_thread;
    public int iavailable = 0;
    /**
     * volatile because the read thread checks it while other threads change it.
     */
    public volatile boolean bReadThreadGoing = false;
    
    private int baudRate;    /* baud rate */
    private byte stopBit;    /* 1:1stop bits, 2:2 stop bits */
    private byte dataBit;    /* 8:8bit, 7: 7bit */
    private byte parity;     /* 0: none, 1: odd, 2: even, 3: mark, 4: space */
    private byte flowControl;    /* 0:none, 1: RTS/CTS, 2:DTR/DSR, 3:XOFF/XON */
    private static final int default_baud = 115200;
    /**
     * Use this class to interact with this Service
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * True only after setConfig completes; reset whenever connectFunction opens the device again.
     */
    boolean uart_configured = false;
    int portNumber;
	ArrayList<CharSequence> portNumberList;

	/**
	 * Null until connectFunction opens a device; its monitor also keeps reads, reopening and
	 * closing from overlapping.
	 */
	FT_Device ftDev=null;


	/**
     * Constructor
     */
    public FTDIUartService() {
    	super();
    	// Runs the field setup at construction, so the buffers and default line settings exist
    	// before setFTDIManager is called.
    	onCreate();
    }
    
    /**
     * On bind
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }
    
    /**
     * On Destroy
     */
    @Override
    public void onDestroy() {
      // Stops the reader and closes the device before the base class shuts down.
      disconnectFunction(); 
      super.onDestroy();
    }
    
    /**
     * Local Binder
     */
    public class LocalBinder extends Binder{
    	/**
    	 * Gives bound clients the service itself, so they call its methods directly.
    	 */
    	FTDIUartService getService(){
            return FTDIUartService.this;
        }
    };
    
    
    /**
     * Read thread
     */
    private class ReadThread extends Thread {

        public ReadThread() {
        }

        @Override
        public void run() {
            int iReadLength;
            
            FileLogger.appendLog(false, "FTDI ReadThread beginning...");
            // Registers this thread with UARTData before any polling.
            UARTData.setReadThread(this);
            final long sleepIfActive = 8;
            final long sleepIfInactive = 100;
            
            // The loop ends when disconnectFunction clears bReadThreadGoing, when a newer read
            // thread has taken over, or on the first exception from the device.
            while (bReadThreadGoing && read_thread == this) {
                
                // Polls every 8 ms while UARTData reports a transaction in progress, otherwise
                // every 100 ms.
                long sleepTime = UARTData.isTransactionActive() ? sleepIfActive : sleepIfInactive;
                
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException iex) {
                	// An interrupt is only logged; the loop goes on and checks its flags again.
                	if (FileLogger.DEBUG) {
                        FileLogger.appendLog(true, "FTDI interrupted");
                	}
                }
                
                // Holding the device lock means disconnectFunction cannot close it during this
                // read.
                synchronized (ftDev) {
                    try {
                    	// Bytes waiting in the receive queue, capped at readLength so they fit
                    	// readData: with 700 waiting, 512 are read now and the other 188 on a
                    	// later pass.
                    	iavailable = ftDev.getQueueStatus();
                    
                        if (iavailable>0) {
                            if(iavailable > readLength){
                                iavailable = readLength;
                            }
                            iReadLength = ftDev.read(readData, iavailable);
                            // A short read is only logged; the code goes on with the iReadLength
                            // bytes it got.
                            if (iReadLength != iavailable)
                            	FileLogger.appendLog(false, "!!! Expected to read: " + iavailable + " but received: " + iReadLength);

                            // One char per received byte, 0 to 255, so the String length
                            // equals the count of bytes actually read.
                            for (int i = 0; i < iReadLength; i++) {
                            	readDataToText[i] = (char) (readData[i] & 0xFF);
                            }
                            String msgString = new String(readDataToText, 0, iReadLength);
                   
                            if (FileLogger.DEBUG) {
                            	FileLogger.appendLog(true, "Read " + iReadLength + " :: " + FileLogger.bytesToHex(msgString));
                            }
                            
                            
                            // Hands the received text to UARTData.
                            UARTData.appendToBuffer(msgString);
                        }
                        
                    } catch (Exception ex) {
                    	FileLogger.appendLog("Read thread exception", ex);
                        // Any device exception ends the thread; the flag is cleared below.
                        break;
                    }
                }  
            } 
            FileLogger.appendLog(false, "FTDI ReadThread TERMINATING  ");
            // Cleared here too, so a later connectFunction sees no running thread and starts a new
            // one; a thread that a newer one replaced leaves the flag to that one.
            if (read_thread == this) {
                bReadThreadGoing = false;
            }
        }
    }

	
    /**
     * When created
     */
	public void onCreate(){
			// Both buffers are readLength long, matching the cap applied in ReadThread.
			readData = new byte[readLength];
			readDataToText = new char[readLength];
	
			// Defaults are 115200 baud, 8 data bits, 1 stop bit, no parity and no flow control;
			// setFTDIManager and onRebind apply them through setConfig.
			baudRate = default_baud;
			
			stopBit = 1;
			dataBit = 8;
			parity = 0;
			flowControl = 0;
	
            portNumber = 1;
	}
	
	
	public void setFTDIManager(Context mContext,D2xxManager mFTDImanager){
        String formatMessage = "";
		PreferenceManager.getDefaultSharedPreferences(this);
        baudRate = default_baud;

        ftdid2xx = mFTDImanager;
        DeviceUARTContext = mContext;
        
        // Sets DevCount; connecting is tried only when at least one device is found.
        createDeviceList(mContext, mFTDImanager);

        if(DevCount > 0)
        {
        	connectFunction();
   
            setConfig(baudRate, dataBit, stopBit, parity, flowControl);
        }
        else
        {
            formatMessage = "setFTDIManager: No USB Devices found";
        }
        
		FileLogger.appendLog(false, formatMessage);

	}
	
	
	public void notifyUSBDeviceDetach()
	{		
        disconnectFunction();
	}
	
	
	public int createDeviceList(Context mContext, D2xxManager mFTDImanager) {
        FileLogger.appendLog(true, "About to invoke FTDI createDeviceInfoList");
        // The manager returns how many attached devices it can see.
        int tempDevCount = mFTDImanager.createDeviceInfoList(mContext);
        
        // A positive count is stored; zero or less resets DevCount and currentIndex to -1 so the
        // next connect opens the device again.
        if (tempDevCount > 0) {
            if( DevCount != tempDevCount ) {
                DevCount = tempDevCount;
            }
        } else {
            DevCount = -1;
            currentIndex = -1;
        }
        return tempDevCount;
    }
	
	
	public void disconnectFunction() {
        // With currentIndex at -1, a later connectFunction reopens the device instead of treating
        // it as already open.
        DevCount = -1;
        currentIndex = -1;
        bReadThreadGoing = false;
        
		// Pauses 50 ms before closing; the ftDev lock below then waits for any read in progress to
		// finish.
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			FileLogger.appendLog("disconnectFunction", e);
		}
        if (ftDev != null) {
            synchronized (ftDev) {    
                // Closes only an open device; the reference is kept, and a later connect opens it
                // again through the manager.
                if (true == ftDev.isOpen()) {
                    ftDev.close();
                }
            }
        }
    }
	
	
	 public void connectFunction() {
	        // Port numbers in messages are one-based, so index 0 is reported as port 1.
	        int tmpPortNumber = openIndex + 1;
	        
            String formatMessage = "";
	        // Opens only when openIndex differs from the open index; after a disconnect
	        // currentIndex is -1, so this branch runs.
	        if( currentIndex != openIndex ) {
	            if(null == ftDev) {
	                ftDev = ftdid2xx.openByIndex(DeviceUARTContext, openIndex);
	            } else {
	                // Holding the old device's lock while the field is replaced lets a read in
	                // progress on it finish first.
	                synchronized(ftDev) {
	                   ftDev = ftdid2xx.openByIndex(DeviceUARTContext, openIndex);
	                } 
	            }
	            // A newly opened device needs setConfig before it counts as configured.
	            uart_configured = false;
	        } else {
	           formatMessage = "Device port " + tmpPortNumber + " is already opened";
               FileLogger.appendLog(false, formatMessage);
	        }
	        
	        // openByIndex can give null here; the method stops without starting a thread.
	        if(ftDev == null) {
	            formatMessage = String.format("Open device port (%d) NG, ftDev == null", tmpPortNumber);
	            FileLogger.appendLog(false, formatMessage);
	            return;
	        }
	        
	        if (true == ftDev.isOpen()) {
	            currentIndex =  openIndex;
	           
	            // A new thread starts only when none is running; a running thread reads the ftDev
	            // field on each pass and so picks up the new device.
	            if(!bReadThreadGoing) {
	                read_thread = new ReadThread();
	                // Set before start, or the new thread may find it false and end at once.
	                bReadThreadGoing = true;
	                read_thread.start();
	            }
	            
	            formatMessage = String.format("connected to device %d",tmpPortNumber);
	            FileLogger.appendLog(false, formatMessage);
	        } else {	
                formatMessage = String.format("open device port(%d) NG", tmpPortNumber);
	            FileLogger.appendLog(false, formatMessage);
	        }
	    }
	 
	    
	    /**
	     * Turns the service's setting codes into D2xx values; unknown codes fall back to 8 data
	     * bits, 1 stop bit, no parity and no flow control.
	     */
	    public void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
	 
	      // With no open device, nothing is sent and uart_configured keeps its value.
	      if (ftDev == null || ftDev.isOpen() == false) {
              FileLogger.appendLog(false, "setConfig: device not open");  
	    	  return;
	        }
	      
	      // reset to UART mode for 232 devices
	      ftDev.setBitMode((byte) 0, (byte) 0);
	        
	        // configure our port
	        ftDev.setBaudRate(baud);
	        
	        int tmp_data_bits;
	        switch (dataBits) {
	        case 8:
	        	tmp_data_bits = 8;
	        	break;
	        case 7:
	        	tmp_data_bits = 7;
	        	break;
	        default:
	        	tmp_data_bits = 8;
            }
            
	        int tmp_stop_bit;
	        switch (stopBits) {
	        case 1:
	        	// One stop bit goes to the library as 0 and two as 2, so the stored code is not
	        	// passed through unchanged.
	        	tmp_stop_bit = 0;
	        	break;
	        case 2:
	        	tmp_stop_bit = 2;
	        	break;
	        default:
	        	tmp_stop_bit = 0;
	        	break;
            }
            
            int tmp_parity;
            // Parity codes 0 to 4 pass through as they are; any other value becomes 0.
            switch (parity) {
            case 0:
            	tmp_parity = 0;
            	break;
            case 1:
            	tmp_parity = 1;
            	break;
            case 2:
            	tmp_parity = 2;
            	break;
            case 3:
            	tmp_parity = 3;
            	break;
            case 4:
            	tmp_parity = 4;
            	break;
            default:
            	tmp_parity = 0;
            }
	        
            FileLogger.appendLog(false, "Baud: " + baud + " dataBits: " + tmp_data_bits + " parity: " + tmp_parity + " stopBits: " + tmp_stop_bit);           
            ftDev.setDataCharacteristics((byte) tmp_data_bits, (byte) tmp_stop_bit, (byte) tmp_parity);            
	        
	        short tmp_flow_ctrl;
            // Codes 0 to 3 choose the matching D2xx flow constant; the two byte arguments below
            // are the same for every mode.
            switch (flowControl) {
            case 0:
            	tmp_flow_ctrl = D2xxManager.FT_FLOW_NONE;
            	break;
            case 1:
            	tmp_flow_ctrl = D2xxManager.FT_FLOW_RTS_CTS;
            	break;
            case 2:
            	tmp_flow_ctrl = D2xxManager.FT_FLOW_DTR_DSR;
            	break;
            case 3:
            	tmp_flow_ctrl = D2xxManager.FT_FLOW_XON_XOFF;
            	break;
            default:
            	tmp_flow_ctrl = D2xxManager.FT_FLOW_NONE;
            	break;
            }
            ftDev.setFlowControl(tmp_flow_ctrl, (byte) 0x0b, (byte) 0x0d);
            
            FileLogger.appendLog(false, "FlowControl: " + tmp_flow_ctrl);            
            // Set only after every setting call above has returned.
            uart_configured = true;
	    }

	    
	    public void sendMessage(String outText)
	    {
	        String result;

            char[] outDataChar = outText.toCharArray();
            byte[] outData = new byte[outDataChar.length];
            for (int i = 0; i < outDataChar.length; i++) {
            	outData[i] = (byte) (outDataChar[i] & 0x000000ff);
            }
	        
	        if( ftDev == null) {
	            result = "sendMessage: ftDev is null";
	        } else {
	            if( ftDev.isOpen() == false )
	            	result = "sendMessage: device is not open";
	            else {
	                // The latency timer is set to 16 before every write.
	                ftDev.setLatencyTimer((byte) 16);
	                
	                // The byte count written is only logged; a short write is not retried.
	                int returnValue = ftDev.write(outData, outData.length);
	                result = "sendMessage wrote: " + returnValue + " bytes :: " + FileLogger.bytesToHex(outData);
	            }
	        }
	        // Logged as debug, so it reaches the log only when FileLogger.DEBUG is true.
	        FileLogger.appendLog(true, result);
	    }


		@Override
		public void onRebind(Intent intent) {
			super.onRebind(intent);
			// Try again to connect to the device.
	        DevCount = 0;
	        // Uses the context and manager stored by an earlier setFTDIManager.
	        createDeviceList(DeviceUARTContext, ftdid2xx);

	        if(DevCount > 0)
	        {
	        	connectFunction();
	        	setConfig(baudRate, dataBit, stopBit, parity, flowControl);
	        }

		}
	
}
