package com.ralronor.s49ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class S49 extends AppCompatActivity
        implements  BigList.OnNodeSelectedListener,
        BigList.OnNodeLongSelectedListener, BigNode.OnNodeLongSelectedListener,
        GraphItDialog.NoticeDialogListener, NoGraphItDialog.NoticeDialogListener,
        BigNode.OnEditFieldNeedPauseListener, BigNode.OnPingListener,
        Terminal.OnEditFieldNeedPauseListener, Terminal.OnUpdateS49FieldListener,
        Terminal.OnDeviceSelectedListener, Terminal.OnResetStatListener,
        SystemStatus.OnFragmentNavListener, SystemStatus.OnNodeFilteredListener,
        SystemStatus.OnEnumerateSelectedListener, SystemStatus.OnAboutListener  {

    /* Class Constants */
    public static final String LOGTAG = "S49v2 ";

    // A constant int for the permissions request code must be > 0. Its value
    // does not matter as long as it is unique within this class.
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    public static final int MY_PERMISSIONS_REQUEST_INTERNET = 2;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    private static final long minimumSampleRateMillis = 2000;   //ms
    private static final long twoSecondDelayMillis = 2000; //ms
    private static final long oneSecond = 1000; //ms
    private static final long fiveMinuteDelayMillis = 300000; //ms
    private static final long pingOnDelayMillis = 30000; //ms

    private static final CharSequence[] TITLES = {"S49 List", "S49 Single", "S49 Graph", "Advanced Access", "Firmware Update"}; // list of titles for the five sub fragments

    private static final int NUM_PAGES = 5;
    private static boolean connectingtoFTDIinProgress;
    private static ModbusService mModbusService;    // the single instance of the Modbus comm class

    /* open/close drawer handlers */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mLeftDrawerTitles;
    private List<DrawerItem> mCustomDrawerList;
    public static Context applicationContext;
    private boolean demoMode;
    private long maximumResponseTimeInMillis;
    private long minimumResponseTimeInMillis;
    private long averageResponseTimeInMillis;

    /* list of page items */
    private Map<PageEnum, Integer> pageEnumMap;

    private Handler statusRunnableHandler;
    private Handler regularModbusQueryHandler;
    private Handler fiveMinuteHandler;
    private Handler pingOnDelayHandler;

    private ArrayList<S49device> s49network;
    private int lastNodeSelected = -1;

    private S49device graphDialogDevice;

    private boolean usbAttached = false;
    private boolean ftdiAttached = false;
    private List<ImageView> dots;

    private SystemStatusBean systemStatusInfo;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    private SystemStatus mSystemStatusFrag;
    private StatusBigList mStatusBigListFrag;
    private StatusGraph mStatusGraphFrag;
    private StatusBigNode mStatusBigNodeFrag;
    private StatusTerminal mStatusTerminalFrag;
    private FirmwareUpdate mFirmwareUpdate;

    private boolean networkOK;
    private int pingModBusAddress = -1; // modbus address of device that has "ping on" bit set, used to turn bit off after a period of time
    private boolean Paused = false;
    private boolean Stopped = false;

    /* status runnable, reposts itself every second */
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            statusRunnableHandler.postDelayed(statusRunnable, oneSecond);

            if (!Stopped && !Paused & !isFWUpdateInProgress()) {
                updateStatusBigList();
                updateStatusBigNodeLED(lastNodeSelected);

                if (!demoMode && (!ftdiAttached || !usbAttached)) {
                    networkOK = false;
                    if (mSystemStatusFrag != null)
                        mSystemStatusFrag.setNetworkStatus(networkOK, getResources().getString(R.string.network_error_nousb));
                    s49network.clear();
                }
            }

        }
    };

    /* modbus query runnable, used to call regularly to query S49 devices */
    private Runnable regularModbusQueryRunnable = new Runnable() {
        @Override
        public void run() {
            regularModbusQueryHandler.postDelayed(regularModbusQueryRunnable, minimumSampleRateMillis + 1200);

            if (usbAttached & !ftdiAttached & mModbusService != null & !connectingtoFTDIinProgress) {
                // Needs a connection to the FTDI Device
                writeDebugInfoToTerminal("Connecting to FTDI");
                connectingtoFTDIinProgress = true;
                mModbusService.startActionUSBConnect();
            } else if (demoMode && !Paused) {
                updateAlertsandErrorCnt();
                updateStatusBigNode(lastNodeSelected);
                updateStatusTerminal(lastNodeSelected);
                // if we are in demo mode and graphing, then queryEIM will generate demo graph data, so regularly call
                queryEIMDemoOnly();
            } else if (usbAttached && ftdiAttached && !Stopped && !Paused && !isFWUpdateInProgress()) {
                // we are attached and ready to go
                // one thing we should do is update the S49 GUIs that use polled items that only update and do not receive msgs, ie LED's CPU temp
                // this is wrong, need to figure out a better way using the service.
                updateStatusBigNode(lastNodeSelected);
                updateStatusTerminal(lastNodeSelected);

                // next thing is to queue up Modbus IO, unless the modbus service is busy
                boolean busy = mModbusService.isBusy();
                if (!busy) {
                    updateAlertsandErrorCnt();
                    updateDevices();
                }

                // finally update the graphs
                mStatusGraphFrag.rePaintGraph();
            }
        }
    };

    private Runnable fiveMinuteRunnable = new Runnable() {
        @Override
        public void run() {
            fiveMinuteHandler.postDelayed(fiveMinuteRunnable, fiveMinuteDelayMillis);
            trimGraphData();
        }
    };

    private Runnable pingOnDelayRunnable = new Runnable() {
        @Override
        public void run() {
            S49device mS49device = findDeviceByModbusAddress(pingModBusAddress);
            // the device may be gone if the network list was cleared meanwhile
            if (mS49device != null)
                mS49device.setPinging(false);
            pingModBusAddress = -1;
        }
    };

    /* broadcast receiver for USB events, attached/detached in the onResume and onPause() */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                FileLogger.appendLog(false, "USB Detached... ");
                usbAttached = false;
                ftdiAttached = false;
                connectingtoFTDIinProgress = false;
                mModbusService.startActionUSBDisconnect();


            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                FileLogger.appendLog(false, "USB Attached... ");

                check_ftdi_device();
            }
        }
    };

    private ServiceConnection mModbusServiceConnection = new ServiceConnection() {
        // called when the Modbus service is bound and ready
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ModbusService.LocalBinder binder = (ModbusService.LocalBinder) service;
            mModbusService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            FileLogger.appendLog(false, "mFTDIUARTConnection unbound");
        }
    };

    // a BroadcastReceiver created to process the Intents broadcast by the ModbusService
    // onResume, the receiver is attached to the Main App, and onPause, it is detached.
    public final BroadcastReceiver modbusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            byte[] bytes;
            String resultString;
            long progressMax;
            long progressValue;
            // the following are some optional intent extras that could be passed from the service
            final int function = intent.getIntExtra(ModbusService.FUNCTION, 3);
            final int result = intent.getIntExtra(ModbusService.RETURN_STATUS, ModbusService.RETURN_STATUS_INVALID);
            final int slaveaddress = intent.getIntExtra(ModbusService.SLAVE_ADDRESS, 0);
            // get the rest of the byte array data
            bytes = intent.getByteArrayExtra(ModbusService.RETURN_BYTES);
            resultString = intent.getStringExtra(ModbusService.RETURN_DEBUG_STRING);
            progressValue = intent.getLongExtra(ModbusService.RETURN_PROGRESS_VALUE, 0);
            progressMax = intent.getLongExtra(ModbusService.RETURN_PROGRESS_MAX, 0);
            FileLogger.appendLog(false,String.format("BroadcastReceiver %d %s", result,resultString));

            int numsent = intent.getIntExtra(ModbusService.RETURN_SENT_MODBUS, 0);
            int numrecv = intent.getIntExtra(ModbusService.RETURN_RECV_MODBUS, 0);
            int numretry = intent.getIntExtra(ModbusService.RETURN_RTRY_MODBUS, 0);
            updateModbusStat(numsent, numrecv, numretry);
            if (ModbusService.ACTION_FTDI_CONNECT.equals(action)) {
                // this is the result from connectUSB
                if (result == ModbusService.RETURN_STATUS_FOUND_FTDI) {
                    connectingtoFTDIinProgress = false;
                    ftdiAttached = true;
                    lastNodeSelected = -1;
                    writeDebugInfoToTerminal("Connected to USB port");

                    // need to make a slave to listen on LTA #3
                    mModbusService.makeLTASlave();

                    // call onEnumerateSelected to rescan devices, but also knows the fact that we are attached
                    onEnumerateSelected();
                } else {
                    // the attempt is over: the query loop may try to connect again
                    connectingtoFTDIinProgress = false;
                    writeDebugInfoToTerminal(String.format("Bad result from ACTION_FTDI_CONNECT %d", result));
                }
            } else if (ModbusService.ACTION_DO_RESCAN.equals(action)) {
                onEnumerateSelected();
            } else if (ModbusService.ACTION_RESCAN_START.equals(action)) {
                // clean up device list and other last detected device information
                Toast.makeText(getApplicationContext(),"Rescan devices" + (FileLogger.DEBUG ? " (DEBUG is ON)" : ""), Toast.LENGTH_SHORT).show();
                s49network.clear();
                lastNodeSelected = -1;
                writeDebugInfoToTerminal("Rescanning network");
            } else if (ModbusService.ACTION_SCAN_DEVICE.equals(action)) {
                String msg = "Scanning: " + slaveaddress;
                if (mSystemStatusFrag != null)
                    mSystemStatusFrag.setNetworkStatus(false, msg);
            } else if (ModbusService.ACTION_AUTOASSIGN_START.equals(action)) {
                Toast.makeText(getApplicationContext(), "Auto Assign floating nodes", Toast.LENGTH_SHORT).show();
                writeDebugInfoToTerminal("Auto assign nodes");
            } else if (ModbusService.ACTION_AUTOASSIGN_DEVICE.equals(action)) {
                String msg = "Assigning: " + slaveaddress;
                if (mSystemStatusFrag != null)
                    mSystemStatusFrag.setNetworkStatus(false, msg);
            } else if (ModbusService.ACTION_FOUND_DEVICE.equals(action) && slaveaddress > 0) {
                // this is a device ping response, add new devices, we will update device data later
                S49device s49temp = findDeviceByModbusAddress(slaveaddress);
                if (s49temp == null) {
                    // create S49device with all TXT, RSP Type and all numeric values at 0
                    s49temp = new S49device(slaveaddress, "", "", 2, 0, 0, 0, TempUnits.celsius, 0, 0, 0, 0, 0, false);

                    s49temp.setPending(true);
                    s49temp.setAverageResponseMillis(progressValue);

                    // add to network list
                    s49network.add(s49temp);
                    if (function == 0x66) {
                        // remove the first device at address 246
                        Iterator<S49device> iter = s49network.iterator();
                        while (iter.hasNext()) {
                            S49device d = iter.next();
                            if (d.getMDA() == S49device.DEFAULT_SLAVE_ADDRESS) {
                                iter.remove();
                                break;
                            }
                        }
                    }

                    if (mStatusTerminalFrag != null)
                        mStatusTerminalFrag.updateDeviceList(s49network);

                    if (mFirmwareUpdate != null)
                        mFirmwareUpdate.updateDeviceList(s49network);
                }
            } else if (ModbusService.ACTION_DEVICE_DATA.equals(action) && slaveaddress > 0) {
                // this is a device with EIM data response
                S49device s49temp = findDeviceByModbusAddress(slaveaddress);
                if (s49temp == null) {
                    // create S49device from the byte buffer
                    s49temp = new S49device(bytes);
                    // add to s49 network list
                    s49network.add(s49temp);
                } else {
                    // existing device, so install the EIM data
                    s49temp.fromByteArray(bytes);
                    // ping bits are not returned for the EIM command, so mark the device
                    // as pinging while its own ping is outstanding
                    s49temp.setPinging(pingModBusAddress == slaveaddress);
                    s49temp.setGraphing(mStatusGraphFrag.isUnitGraphing(slaveaddress));

                    // device is definitely not pending if we have a DEVICE_DATA msg
                    s49temp.setPending(false);

                    if (s49temp.isGraphing()) {
                        float temp = s49temp.getCurrenttemp() / 10.0f;
                        mStatusGraphFrag.updateGraphPoint(s49temp.getMDA(), temp);
                    }
                }
                s49temp.setAverageResponseMillis(progressValue);

                if (mStatusTerminalFrag != null)
                    mStatusTerminalFrag.updateDeviceList(s49network);

                if (mFirmwareUpdate != null)
                    mFirmwareUpdate.updateDeviceList(s49network);
            } else if (ModbusService.ACTION_PSR_RESP.equals(action) && slaveaddress > 0) {
                mModbusService.scanDeviceData(slaveaddress);
            } else if (ModbusService.ACTION_FIRMWARE_PROGRESS.equals(action)) {
                if (mFirmwareUpdate != null) {
                    mFirmwareUpdate.updateProgress(progressValue, progressMax, resultString);
                }
            } else {
                writeDebugInfoToTerminal(String.format("Ignore %s slave address: %d", action, slaveaddress));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = getApplicationContext();

        setContentView(R.layout.activity_s49ui);

        // runtime check for permissions, if first run, then runtime user dialog will appear
        boolean reqPerms = false;
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.INTERNET"};

        for (String s : perms){
            if (ContextCompat.checkSelfPermission(applicationContext, s) != PackageManager.PERMISSION_GRANTED)
                reqPerms = true;
        }
        if (reqPerms)
        {
            ActivityCompat.requestPermissions(this, perms, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }

        // start with a fresh log file
        FileLogger.deleteLog();

        Date c = GregorianCalendar.getInstance().getTime();
        FileLogger.appendLog(false, c.toString());

        /* bind to and start the modbus service */
        Thread tModbus = new Thread() {
            public void run() {
                Intent intent = new Intent(getApplicationContext(), ModbusService.class);
                getApplicationContext().bindService(intent, mModbusServiceConnection, Context.BIND_AUTO_CREATE);
                startService(intent);
            }
        };
        tModbus.start();

        usbAttached = false;
        ftdiAttached = false;
        demoMode = false;
        networkOK = false;
        connectingtoFTDIinProgress = false;

        mCustomDrawerList = new ArrayList<>();
        mCustomDrawerList.add(new DrawerItem("Device List", R.drawable.ic_format_list_numbered_white_36pt));
        mCustomDrawerList.add(new DrawerItem("Device", R.drawable.ic_view_carousel_white_24dp));
        mCustomDrawerList.add(new DrawerItem("Graph", R.drawable.ic_multiline_chart_white_36pt));
        mCustomDrawerList.add(new DrawerItem("Advanced", R.drawable.ic_view_comfy_white_36pt));
        mCustomDrawerList.add(new DrawerItem("Firmware Update", R.drawable.fwupdate_24dp));

        mTitle = mDrawerTitle = getTitle();
        mLeftDrawerTitles = getResources().getStringArray(R.array.drawer_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_content);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                setTitle(mTitle);
                // creates call to onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // this is left menu implementation
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new CustomDrawerAdapter(this, R.layout.customer_drawer_item, mCustomDrawerList));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerList.setItemChecked(0, true);


        // this is the page setup implementation
        // Instantiate a ViewPager and a PagerAdapter.

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                drawerselectItem(position);
                selectDot(position);

                if (mSystemStatusFrag != null)
                    mSystemStatusFrag.selectPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        // setup the list of page items
        pageEnumMap = new EnumMap<PageEnum, Integer>(PageEnum.class);

        pageEnumMap.put(PageEnum.S49List, 0);
        pageEnumMap.put(PageEnum.S49Single, 1);
        pageEnumMap.put(PageEnum.S49Graph, 2);
        pageEnumMap.put(PageEnum.AdvancedAccess, 3);
        pageEnumMap.put(PageEnum.FirmwareUpdate, 4);

        //add in the dots to the page
        addDots();
        // default...
        selectDot(0);

        // attach the status tracker
        addSystemStatus();
        systemStatusInfo = new SystemStatusBean();

        maximumResponseTimeInMillis = 0;
        minimumResponseTimeInMillis = Long.MAX_VALUE;
        averageResponseTimeInMillis = 0;

        s49network = new ArrayList<>();


        if (demoMode) // initialize a bunch of data as if the user had scanned the network
            new tempPopulateS49NetworkTask().execute();

        /* start up the runnable procedures that will call our code */
        regularModbusQueryHandler = new Handler();
        regularModbusQueryHandler.postDelayed(regularModbusQueryRunnable, twoSecondDelayMillis);

        fiveMinuteHandler = new Handler();
        fiveMinuteHandler.postDelayed(fiveMinuteRunnable, fiveMinuteDelayMillis);

        statusRunnableHandler = new Handler();
        statusRunnableHandler.postDelayed(statusRunnable, oneSecond);

        pingOnDelayHandler = new Handler();
        // App Indexing API client
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    // attach the SystemStatus Fragment
    private void addSystemStatus() {
        mSystemStatusFrag = (SystemStatus) getSupportFragmentManager().findFragmentById(R.id.fragmentstatus);
    }

    // called from the regular modbus query;
    // counts the alerts and errors in the S49 list
    private void updateAlertsandErrorCnt() {
        int numalerts = 0;
        int numerrors = 0;
        for (int i = 0; i < s49network.size(); i++) {
            S49device tempdevice = s49network.get(i);

            // accumulate the s49 alerts and errors
            if (tempdevice.isAlert())
                numalerts++;
            if (tempdevice.isError())
                numerrors++;
        }

        systemStatusInfo.setNumberDevices(s49network.size());
        systemStatusInfo.setNumberAlerts(numalerts);
        systemStatusInfo.setNumberErrors(numerrors);

        networkOK = s49network.size() > 0;
        String msg = "";
        if (!networkOK)
            msg = getResources().getString(R.string.network_error_nodevices);

        // update the system status fragment, but only if it exists
        if (mSystemStatusFrag != null) {
            mSystemStatusFrag.updateNumbers(systemStatusInfo);
            mSystemStatusFrag.setNetworkStatus(networkOK, msg);
        }
    }

    // update display, but only if the fragment exists
    private void updateStatusBigList() {
        if (mStatusBigListFrag != null)
            mStatusBigListFrag.updateView();
    }

    private void updateStatusBigNode(int lastNodeSelected) {
        if (mStatusBigNodeFrag != null) {
            S49device mS49device = findDeviceByModbusAddress(lastNodeSelected);
            mStatusBigNodeFrag.updateView(mS49device);
        }
    }

    private void updateStatusBigNodeLED(int lastNodeSelected) {
        if (mStatusBigNodeFrag != null) {
            S49device mS49device = findDeviceByModbusAddress(lastNodeSelected);
            mStatusBigNodeFrag.updateViewLED(mS49device);
        }
    }

    private void updateStatusTerminal(int lastNodeSelected) {
        if (mStatusTerminalFrag != null) {
            S49device mS49device = findDeviceByModbusAddress(lastNodeSelected);
            mStatusTerminalFrag.updateView(lastNodeSelected, mS49device);
        }
    }

    // update the stat display info
    private void updateModbusStat(int sent, int received, int retry) {
        if (mStatusTerminalFrag != null)
            mStatusTerminalFrag.updateStat(sent, received, retry);

    }

    // this is called when there is no FTDIUART device attached, we are in demo mode
    // we go over each S49 device in our collection
    // graph points will be auto generated based on a sine curve
    private void queryEIMDemoOnly() {
        int numberofmodules = queryEIMNumModules();

        // check if the s49network has the same number of devices as indicated by numberofmodules
        if (numberofmodules == s49network.size()) {
            for (int i = 0; i < s49network.size(); i++) {
                S49device storedS49device = s49network.get(i);
                S49device tempS49device = queryEIMforDeviceDemoOnly(storedS49device.getMDA());
                updateS49deviceDemoOnly(tempS49device, storedS49device.getMDA());
            }
            mStatusGraphFrag.rePaintGraph();
        }
    }

    // only used when no USB is attached
    private S49device queryEIMforDeviceDemoOnly(int modBusAddress) {
        int startvalue;
        int y;

        S49device tempS49device = findDeviceByModbusAddress(modBusAddress);
        if (tempS49device.isGraphing()) {
            startvalue = tempS49device.getCST();

            GregorianCalendar temptime = (GregorianCalendar) Calendar.getInstance();

            // this adds a timely bit to the graphing, it is of course bogus but it makes the graphing look more interesting
            int numseconds = temptime.get(Calendar.SECOND);
            int numminutes = temptime.get(Calendar.MINUTE);

            numseconds += numminutes * 60;          // seconds passed during the hour

            double periodseconds = modBusAddress * 30;   // the period of the sine wave depends on the modbus address
            double tempd = Math.sin(numseconds * 2.0 * Math.PI / periodseconds) * 1;
            y = (int) (startvalue + tempd);
            tempS49device.setCurrenttemp(y);
        }
        return tempS49device;
    }


    // demo only: the number of modules is the size of the device list
    private int queryEIMNumModules() {
        return s49network.size();
    }


    private void updateS49deviceDemoOnly(S49device tempS49device, int slaveAddress) {
        String tempString;
        int tempInt;

        // update the main s49 device list with the values passed from tempS49device
        S49device storedS49device = findDeviceByModbusAddress(slaveAddress);

        // CURRENT TEMP
        if (tempS49device != null) {
            tempInt = tempS49device.getCurrenttemp();
            if (tempInt != storedS49device.getCurrenttemp()) {
                storedS49device.setCurrenttemp(tempInt);
            }

            tempString = tempS49device.getTAG();
            if (!tempString.equals(storedS49device.getTAG())) {
                storedS49device.setTAG(tempString);
            }

            // ACTUAL SLAVE
            tempInt = tempS49device.getSLA();
            if (tempInt != storedS49device.getSLA()) {
                storedS49device.setSLA(tempInt);
            }

            // HIGH TEMP ALERT
            tempInt = tempS49device.getHTA();
            if (tempInt != storedS49device.getHTA()) {
                storedS49device.setHTA(tempInt);
            }

            // LOW TEMP ALERT
            tempInt = tempS49device.getLTA();
            if (tempInt != storedS49device.getLTA()) {
                storedS49device.setLTA(tempInt);
            }

            if (storedS49device.isGraphing()) {
                mStatusGraphFrag.updateGraphPoint(storedS49device.getMDA(), storedS49device.getCurrenttemp());  // add to graph
            }
        } else {
            String s = String.format("Error in updateS49device, null device for device %d", slaveAddress);
            FileLogger.appendLog(false,s);
        }
    }

    private void rescanNetwork() {
        if (mViewPager.getCurrentItem() != 4) { // 4 means on firmware update page, don't rescan devices if we are on this page, otherwise...
            writeDebugInfoToTerminal(">>> Rescan network");
            mModbusService.rescanNetwork();
        }
    }

    // makes a call to update devices; only called when the modbus service is not "busy"
    private void updateDevices(){
        FileLogger.appendLog(true,"updateDevices");
        mModbusService.updateFoundDevices();
    }

    // change S49 slave address
    private void changeS49SlaveAddress(int previousaddress, int slaveaddress) {
        mModbusService.startActionModbusPSR(previousaddress, S49device.REGISTER_MDA, slaveaddress);
    }

    // change S49 fields for s49 unit at the passed in modbus address; convert the string to an integer
    private void changeS49field(int slaveAddress, int field, String stringValue) {
        int intValue;

        switch (field) {
            case 0x01:
                // name field, 10 bytes in 5 registers; the rest of the bytes are space padded
                int[] values = new int[5]; // 5 registers
                char[] charvalues = stringValue.toCharArray();
                int length = stringValue.length(); // find out how many chars were sent by user
                char space = 0x20;

                for (int i = 0, bytecount = 0; i < 5; i++, bytecount++){

                    // loop thru 5 registers, if byte available, use it, else 0x20
                    char ch = bytecount < length ? charvalues[bytecount]: space;
                    values[i] = (ch << 8) & 0xff00; // MSByte
                    bytecount++;
                    ch =  bytecount < length ? charvalues[bytecount]: space;
                    values[i] |=  (ch) & 0x00ff;   // LS Byte
                }
                presetMultipleRegisters(slaveAddress, field, 5, values);
                break;
            // Register addresses with the reg offset taken off for slave
            case 0x06:
                // tag field, 16 bytes in 16/2 = 8 registers
                int[] values8 = new int[8]; // 8 registers
                char[] charvalues8 = stringValue.toCharArray();
                int length8 = stringValue.length(); // find out how many chars were sent by user
                char space8 = 0x20;

                for (int i = 0, bytecount8 = 0; i < 8; i++, bytecount8++){

                    // loop thru 8 register, if byte available, use it, else 0x20
                    char ch = bytecount8 < length8 ? charvalues8[bytecount8]: space8;
                    values8[i] = (ch << 8) & 0xff00; // MSByte
                    bytecount8++;
                    ch =  bytecount8 < length8 ? charvalues8[bytecount8]: space8;
                    values8[i] |=  (ch) & 0x00ff;   // LS Byte
                }
                presetMultipleRegisters(slaveAddress, field, 8, values8);
                break;
            case 0x00:
            case 0x0F:
            case 0x10:
            case 0x11:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1a:
            case 0x1b:
            case 0x1c:
            case 0x1d:
            case 0x1e:
            case 0x1f:
            case 0x20:
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x31:
            case 0x32:
            case 0x36:
            case 0x77:
            case 0x7a:
            case 0x7b:
            case 0x7c:
            case 0x7d:
            case 0x8a:
            case 0x8b:
            case 0x8c:
            case 0x8f:
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x93:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x97:
            case 0x98:
            case 0xa8:
            case 0xa9:
                intValue = Integer.parseInt(stringValue);
                writeDebugInfoToTerminal(">>> Writing '" + intValue + "' to register: " + field + " device: " + slaveAddress);
                mModbusService.startActionModbusPSR(slaveAddress, field, intValue);
                break;
            case 0x12: // 32 bit int, need to write two registers

                intValue = Integer.parseInt(stringValue);
                int[] values32bitint = new int[2];
                // LSW First
                values32bitint[1] = (intValue >> 16) & 0xffff;
                values32bitint[0] = intValue & 0xffff;
                presetMultipleRegisters(slaveAddress, field, 2, values32bitint);
                break;
            default:
                FileLogger.appendLog(false, String.format("!!! Change S49 Field, invalid field %d", field));
                break;
        }
    }

    // queues a Modbus pre-set multiple register request
    private void presetMultipleRegisters(int slaveAddress, int field, int length, int[] values) {
        mModbusService.startActionModbusPMR(slaveAddress,field,length, values);
    }

    // find the device with the given modbus address, null if there is none
    public S49device findDeviceByModbusAddress(int modbusaddress) {
        for (S49device d : s49network) {
            // iterate list to find the device
            if (modbusaddress == d.getMDA()) {
                return d;
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // stop the self-reposting runnables and let go of the Modbus service
        regularModbusQueryHandler.removeCallbacks(regularModbusQueryRunnable);
        fiveMinuteHandler.removeCallbacks(fiveMinuteRunnable);
        statusRunnableHandler.removeCallbacks(statusRunnable);
        pingOnDelayHandler.removeCallbacks(pingOnDelayRunnable);
        if (mModbusService != null) {
            getApplicationContext().unbindService(mModbusServiceConnection);
            mModbusService = null;
        }
        super.onDestroy();
    }

    /* On pressing the back button, if it is the 1st page, the default back handling is used,
        otherwise, go to the previous page
     */
    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            int newpage = mViewPager.getCurrentItem() - 1;
            mViewPager.setCurrentItem(newpage);
            mDrawerList.setItemChecked(newpage, true);
            setTitle(mLeftDrawerTitles[newpage]);
            mDrawerLayout.closeDrawer(mDrawerList);
        }


    }

    @Override
    public void onPause() {
        FileLogger.appendLog(false,"onPause");
        FileLogger.flush();

        Paused = true;
        Stopped = false;

        // Unregister since the activity is paused.
        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(modbusReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        FileLogger.appendLog(false,"onStop");
        Paused = false;
        Stopped = true;
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "S49 Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.ralronor.s49ui/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }


    @Override
    public void onResume() {
        Paused = false;
        Stopped = false;

        FileLogger.appendLog(false,"onResume");

        Modbus_Receiver_attach();
        USB_Receiver_attach();

        /* if the FTDI device is already attached, enumerate the network again */
        if (ftdiAttached && !isFWUpdateInProgress()) {
            FileLogger.appendLog(false, "OnResume with ftdiAttached");
            onEnumerateSelected();
        }
        super.onResume();


    }

    /**
     * App Indexing API client.
     */
    private GoogleApiClient client;

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "S49 Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.ralronor.s49ui/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);

        Stopped = false;
        Paused = false;

        if (mSystemStatusFrag != null)
            mSystemStatusFrag.setNetworkStatus(networkOK, getResources().getString(R.string.network_error_nousb));
    }




    private boolean isFWUpdateInProgress() {
        if (mFirmwareUpdate != null)
            return mFirmwareUpdate.isFWUpdateInProgress();

        return false;
    }

    private void trimGraphData() {
        if (mStatusGraphFrag != null)
            mStatusGraphFrag.trimGraphData();
    }

    public void showGraphItNoticeDialog() {
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = new GraphItDialog();
        dialog.show(getSupportFragmentManager(), "GraphItDialog");
    }

    /*
    * a device has been long pressed
    * We will show the dialog as required based on the fact that the device is set to graph or not
    */
    @Override
    public void onNodeLongSelected(int modbusaddress) {
        graphDialogDevice = findDeviceByModbusAddress(modbusaddress); // the s49device this dialog will affect
        if (!graphDialogDevice.isPending()) {
            // long clicking a pending device does nothing, as far as the graphing capability goes
            if (graphDialogDevice.isGraphing()) {
                // tell user about the fact that this Node is already graphing with option to stop graphing
                showNoGraphItNoticeDialog(); // callbacks are handled thru the fragment NoGraphItDialog
            } else {
                // start graph dialog, to ask question
                showGraphItNoticeDialog(); // callbacks are handled thru the fragment GraphItDialog
            }
        }
    }

    // User touched the dialog's positive button
    @Override
    public void onDialogGraphItPositiveClick(DialogFragment dialog) {

        graphDialogDevice.setGraphing(true);
        if (graphDialogDevice.getMDA() == lastNodeSelected)
            mStatusBigNodeFrag.setGraphBackground(true);

        if (mStatusGraphFrag != null)
            mStatusGraphFrag.addGraphLine(graphDialogDevice.getMDA(), graphDialogDevice.getTAG());
    }

    // User touched the dialog's negative button
    @Override
    public void onDialogGraphItNegativeClick(DialogFragment dialog) {
        graphDialogDevice.setGraphing(false);
        if (graphDialogDevice.getMDA() == lastNodeSelected)
            mStatusBigNodeFrag.setGraphBackground(false);
    }

    public void showNoGraphItNoticeDialog() {
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = new NoGraphItDialog();
        dialog.show(getSupportFragmentManager(), "NoGraphItDialog");
    }

    // User touched the dialog's positive (stop graphing) button
    @Override
    public void onDialogNoGraphItPositiveClick(DialogFragment dialog) {
        graphDialogDevice.setGraphing(false);
        if (graphDialogDevice.getMDA() == lastNodeSelected)
            mStatusBigNodeFrag.setGraphBackground(false);

        if (mStatusGraphFrag != null)
            mStatusGraphFrag.removeGraphLine(graphDialogDevice.getMDA(), graphDialogDevice.getTAG());
    }

    // User touched the dialog's negative (cancel) button
    @Override
    public void onDialogNoGraphItNegativeClick(DialogFragment dialog) {
        graphDialogDevice.setGraphing(true);
        if (graphDialogDevice.getMDA() == lastNodeSelected)
            mStatusBigNodeFrag.setGraphBackground(true);
    }


    // receive notice from child that a particular node was selected - MUST IMPLEMENT BigList.OnNodeSelectedListener
    // main activity containing all the Fragments, the child StatusBigList doesn't
    // have access to the fragment manager for the StatusBigNode Fragment on the next view
    @Override
    public void onNodeSelected(int modbusaddress)
    {
        lastNodeSelected = modbusaddress;
        S49device device = findDeviceByModbusAddress(modbusaddress);

        // poke the S49 big node with the new address
        if (mStatusBigNodeFrag != null) {
            mStatusBigNodeFrag.updateView(device);
            mStatusBigNodeFrag.updateViewLED(device);
        } else
            throw new RuntimeException("Null StatusBigNode Fragment in OnNodeSelected");

        mViewPager.setCurrentItem(pageEnumMap.get(PageEnum.S49Single));
    }

    // receive notice from terminal that a particular node was selected - implements Terminal.OnDeviceSelectedListener
    @Override
    public void onDeviceSelected(int mda)
    {
        if (mda != lastNodeSelected) {
            lastNodeSelected = mda;
            updateStatusTerminal(lastNodeSelected);
        }
    }

    // receive notice that a field is being edited
    // implements BigNode.OnEditFieldNeedPauseListener
    @Override
    public void onEditFieldNeedPause(boolean pause) {
        if (pause)
            // pause
            Paused = true;
        else
            // restart
            Paused = false;
    }

    @Override
    public void onPing(int slaveAddress) {
        /* ping the device by writing the ping bit, only one device at a time */
        if(pingModBusAddress == -1) {
            S49device device = findDeviceByModbusAddress(slaveAddress);
            device.setPinging(true);
            pingModBusAddress = slaveAddress;
            if (!demoMode) {
                mModbusService.startActionModbusPSR(slaveAddress, S49device.REGISTER_CMD, S49device.CMD_PING); // write the ping bit
            }
            pingOnDelayHandler.postDelayed(pingOnDelayRunnable, pingOnDelayMillis);
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Only one device can be PINGed at a time", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    // receive notice that a field was changed
    // implements Terminal.OnUpdateS49FieldListener
    public void onUpdateS49Field(int slaveAddress, int field, String stringValue) {
        changeS49field(slaveAddress, field, stringValue);
    }

    @Override
    // receive notice from terminal that the statistics need to be reset
    // implements Terminal.OnResetStatListener
    public void onResetStat() {
        mModbusService.resetStats();
    }

    // pass in the MDA of the device to update AND the firmware file path name.
    public void installFirmware(int mda, String path) {
        File file = new File(path);
        // start code to update firmware onto the device
        mModbusService.replaceFirmware(mda, file);
    }

    // receive notice from status that compressed status has been selected - MUST IMPLEMENT SystemStatus.OnFragmentNavListener
    @Override
    public void onFragmentNav(int fragmentPage)
    {
        // nav to fragment based on navigation list enum
        if (mSystemStatusFrag != null)
            mSystemStatusFrag.selectPage(fragmentPage);
        else
            throw new RuntimeException("Null Status Fragment in onFragmentNav");
        mViewPager.setCurrentItem(fragmentPage);
    }

    // receive notice from status that a particular node was filtered -
    // MUST IMPLEMENT SystemStatus.OnNodeFilteredListener
    // Go to the Node List and apply the filter via calling the BigList with the appropriate filter enum
    @Override
    public void onNodeFiltered(NodeListFilterOptions nodelistfilter)
    {
        if (mStatusBigListFrag != null)
            mStatusBigListFrag.filterBigList(nodelistfilter);
        else
            throw new RuntimeException("Null StatusBigList Fragment in OnNodeFiltered");
        mViewPager.setCurrentItem(pageEnumMap.get(PageEnum.S49List));
    }

    // receive notice that the enumerate event has been selected,
    // we check for ftdiAttached, then rescan the network.
    // If the FTDI device is not attached, we enter into a demo
    // mode, so the app can be shown off without an S49 network present
    // interface SystemStatus.OnEnumerateSelectedListener
    @Override
    public void onEnumerateSelected()
    {
        if (ftdiAttached) {
            // for rescan event, clear the existing network list, as well as the network error variable
            // and network error fragment variables in the SystemStatus fragment
            s49network.clear();

            demoMode = false;
            networkOK = false;
            if (mSystemStatusFrag != null)
                mSystemStatusFrag.setNetworkStatus(networkOK,getResources().getString(R.string.network_error_nodevices));
            FileLogger.appendLog(true, "OnEnumerateSelected attached");
            rescanNetwork();
        } else {
            Toast.makeText(getApplicationContext(), "Enter demo mode", Toast.LENGTH_SHORT).show();
            s49network.clear();
            demoMode = true;

            networkOK = true;
            if (mSystemStatusFrag != null) {
                mSystemStatusFrag.setNetworkStatus(networkOK, "");
            }
            // initialize a bunch of data as if the user had scanned the network
            new tempPopulateS49NetworkTask().execute();
        }
    }

    // interface SystemStatus.OnAboutListener
    @Override
    public void onAbout()
    {
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = new AboutDialog();
        dialog.show(getSupportFragmentManager(), "AboutDialog");
    }

    // select a page from a left drawer click or a page change
    private void drawerselectItem(int position){

        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                mViewPager.setCurrentItem(position);
                mDrawerList.setItemChecked(position, true);
                setTitle(mLeftDrawerTitles[position]);
                mDrawerLayout.closeDrawer(mDrawerList);
                if (position==4) {
                    // firmware update page needs the current device list
                    mFirmwareUpdate.updateDeviceList(s49network);
                }
                break;
            default:
                break;
        }
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = mStatusBigListFrag = new StatusBigList(); // item is small device icons
                    Bundle args1 = new Bundle();
                    args1.putParcelableArrayList("S49list", s49network);
                    mStatusBigListFrag.setArguments(args1);

                    break;
                case 1:
                    fragment = mStatusBigNodeFrag = new StatusBigNode();
                    Bundle args2 = new Bundle();
                    args2.putParcelableArrayList("S49list", s49network);
                    args2.putInt("S49deviceSelected", lastNodeSelected);
                    mStatusBigNodeFrag.setArguments(args2);
                    break;
                case 2:
                    fragment = mStatusGraphFrag = new StatusGraph(); // multi item graphing
                    Bundle args3 = new Bundle();
                    args3.putParcelableArrayList("S49list", s49network);
                    args3.putInt("S49deviceSelected", lastNodeSelected);
                    mStatusGraphFrag.setArguments(args3);
                    break;
                case 3:
                    fragment = mStatusTerminalFrag = new StatusTerminal();
                    // stash the list into the fragment
                    Bundle args4 = new Bundle();
                    args4.putParcelableArrayList("S49list", s49network);
                    mStatusTerminalFrag.setArguments(args4);

                    break;
                case 4:
                    fragment = mFirmwareUpdate = new FirmwareUpdate();
                    break;
                default:
                    // will not be reached, but if someone adds a page and does not input the required case, the placeholder should pop
                    fragment = PlaceholderFragment.newInstance(position + 1);
                    break;
            }
            return fragment;
        }

        // A recreated activity gets its pages' fragments back from the fragment manager without
        // getItem, so the page fields are set here from whichever fragment a page holds
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof StatusBigList) mStatusBigListFrag = (StatusBigList) fragment;
            else if (fragment instanceof StatusBigNode) mStatusBigNodeFrag = (StatusBigNode) fragment;
            else if (fragment instanceof StatusGraph) mStatusGraphFrag = (StatusGraph) fragment;
            else if (fragment instanceof StatusTerminal) mStatusTerminalFrag = (StatusTerminal) fragment;
            else if (fragment instanceof FirmwareUpdate) mFirmwareUpdate = (FirmwareUpdate) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position<TITLES.length) {
                return TITLES[position];
            }
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     * This fragment should never be called, as long as at least 1 of the above cases matched
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_eim, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            textView.setText(TITLES[getArguments().getInt(ARG_SECTION_NUMBER) - 1]);
            return rootView;
        }
    }

    // inner class, gets access to the members of the outer class
    private class DrawerItemClickListener implements ListView.OnItemClickListener{
         @Override
         public void onItemClick(AdapterView parent, View view, int position, long id) {
             drawerselectItem(position);
        }
    }

    /* A class to asynchronously populate the S49 network with demo devices
    AsyncTask<Params, Progress, Result>  */
    private class tempPopulateS49NetworkTask extends AsyncTask<Void, Void, Integer> {

        ArrayList<S49device> localS49Network;

        @Override
        protected void onPreExecute() {
            // the devices are made in a list of the task's own; the UI thread adds them to the
            // s49network when the task is done
            localS49Network = new ArrayList<>();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            S49device s49temp;

            s49temp = new S49device(1, "11223344", "Foreline #1", 2, 0, 0, 0, TempUnits.celsius, 130, 132, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(2, "55443322", "Foreline #2", 2, 1, 2, 0, TempUnits.celsius, 250, 150, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(3, "12345678", "Foreline #3", 2, 2, 0, 0, TempUnits.celsius, 148, 150, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(4, "98765432", "Exhaust Heater", 2, 3, 0, 0, TempUnits.celsius, 200, 205, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(5, "11223344", "Demo 1", 2, 4, 0, 0, TempUnits.celsius, 120, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(6, "55443322", "Demo 2", 3, 5, 0x0040, 0, TempUnits.celsius, 0, 220, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(7, "12345678", "Demo 3", 3, 6, 0, 0, TempUnits.celsius, 145, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(8, "98765432", "Demo 4", 3, 7, 0x0080, 0, TempUnits.celsius, 198, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(9, "11223344", "Demo 5", 3, 8, 0x010000, 0, TempUnits.celsius, 120, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(10, "55443322", "Demo 6", 2, 9, 0x0000, 0, TempUnits.celsius, 49, 65, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(11, "12345678", "Demo 7", 2, 10, 0x0100, 0x02, TempUnits.celsius, 100, 130, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(12, "98765432", "Demo 8", 3, 11, 0x0000, 0, TempUnits.celsius, 66, 65, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(13, "11223344", "Demo 9", 2, 12, 0x2000, 0, TempUnits.celsius, 120, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(14, "55443322", "Demo 10", 3, 13, 0x100000, 0, TempUnits.celsius, 124, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(15, "12345678", "Demo 11", 2, 14, 0x0200, 0, TempUnits.celsius, 145, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(16, "98765432", "Demo 12", 3, 15, 0x0800, 0, TempUnits.celsius, 0, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(17, "11223344", "Demo 13", 3, 0, 0x0000, 0, TempUnits.celsius, 120, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(18, "55443322", "Demo 14", 3, 0, 0x0000, 0, TempUnits.celsius, 66, 65, 20, 20, 100, false);
            localS49Network.add(s49temp);

            s49temp = new S49device(19, "12345678", "Demo 15", 2, 0, 0x0000, 0, TempUnits.celsius, 66, 65, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(20, "98765432", "Demo 16", 2, 0, 0x0000, 0, TempUnits.celsius, 66, 65, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(21, "11223344", "Demo 17", 2, 0, 0x0008, 0, TempUnits.celsius, 66, 65, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(22, "55443322", "Demo 18", 2, 0, 0x0000, 0, TempUnits.celsius, 124, 150, 40, 40, 200, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(23, "12345678", "Demo 19", 3, 0, 0x0000, 0, TempUnits.celsius, 66, 65, 20, 20, 100, false);
            localS49Network.add(s49temp);
            s49temp = new S49device(24, "98765432", "Demo 29", 3, 0, 0x0000, 0, TempUnits.celsius, 190, 160, 40, 40, 200, false);
            localS49Network.add(s49temp);
            return 24;
        }

        // Once the list is populated, update the terminal's device list
        @Override
        protected void onPostExecute(Integer result) {
            s49network.addAll(localS49Network);
            if (mStatusTerminalFrag != null)
                mStatusTerminalFrag.updateDeviceList(s49network);
        }
    }


    public void addDots() {
        dots = new ArrayList<>();

        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.dots);

        for (int i = 0; i < NUM_PAGES; i++) {
            ImageView dot = new ImageView(this);
            dot.setImageDrawable(getResources().getDrawable(R.drawable.pager_dot_not_selected, getTheme()));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            int margin = convertDpToPixel(10);
            params.setMargins(margin, margin, margin, margin);
            dotsLayout.setGravity(Gravity.CENTER);
            dotsLayout.addView(dot, params);
            dots.add(dot);
        }
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dp A value in dp (Device independent pixels).Unit of DP
     * @return An int value to represent Pixels equivalent to dp
     *         according to device
     */
    public static int convertDpToPixel(int dp)
    {
        Resources resources = Resources.getSystem();
        float density  = resources.getDisplayMetrics().density;
        return (int)(dp*density);
    }

    public void selectDot(int idx) {
        Resources res = getResources();
        for (int i = 0; i < NUM_PAGES; i++) {
            int drawableId = (i == idx) ? (R.drawable.pager_dot_selected) : (R.drawable.pager_dot_not_selected);
            Drawable drawable = res.getDrawable(drawableId, this.getTheme());
            dots.get(i).setImageDrawable(drawable);
        }
    }



    /* The receivers are attached in the onResume and off in the onPause methods.*/

    private void Modbus_Receiver_attach(){
        //intents filter for intents sent from the service
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(ModbusService.ACTION_DO_RESCAN);
        filter.addAction(ModbusService.ACTION_RHR_RESP);
        filter.addAction(ModbusService.ACTION_PSR_RESP);
        filter.addAction(ModbusService.ACTION_PMR_RESP);
        filter.addAction(ModbusService.ACTION_FTDI_CONNECT);
        filter.addAction(ModbusService.ACTION_FOUND_DEVICE);
        filter.addAction(ModbusService.ACTION_DEVICE_DATA);
        filter.addAction(ModbusService.ACTION_RESCAN_START);
        filter.addAction(ModbusService.ACTION_SCAN_DEVICE);
        filter.addAction(ModbusService.ACTION_AUTOASSIGN_START);
        filter.addAction(ModbusService.ACTION_AUTOASSIGN_DEVICE);
        filter.addAction(ModbusService.ACTION_FIRMWARE_PROGRESS);
        registerReceiver(modbusReceiver, filter);
    }

    /* broadcast receiver for USB events, attached/detached in the
        onResume and onPause() */
    private void USB_Receiver_attach() {
        IntentFilter USBfilter = new IntentFilter();
        USBfilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        USBfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // this option makes it happen first
        USBfilter.setPriority(500);
        registerReceiver(mUsbReceiver, USBfilter);
        FileLogger.appendLog(false, "USB_Receiver_attached, checking for FTDI device");
        check_ftdi_device();
    }

    /* checks the attached USB devices for an FTDI device */
    private void check_ftdi_device()
    {
        if(!usbAttached) {
            FileLogger.appendLog(true,"Checking FTDI Device...getting deviceList");
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            if (!deviceList.isEmpty()) {
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                while (deviceIterator.hasNext()) {
                    UsbDevice device = deviceIterator.next();
                    FileLogger.appendLog(false, String.format("USB Device %s", device.getVendorId()));
                    if (device.getVendorId() == 1027) {
                        FileLogger.appendLog(false, "USB FTDI Device found");
                        usbAttached = true;
                        ftdiAttached = false;
                    }
                }
            }
            else{
                FileLogger.appendLog(false, "No USB FTDI devices found");
                Toast.makeText(getApplicationContext(), "No USB FTDI devices found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void writeDebugInfoToTerminal(String s) {
        FileLogger.appendLog(false, s);
        if (mStatusTerminalFrag != null)
            mStatusTerminalFrag.writeOutputText(s);
    }
}
