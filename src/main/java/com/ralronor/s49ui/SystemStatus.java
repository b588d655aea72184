package com.ralronor.s49ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment which displays the system status for the S49 network.  The system status indicates the number of
 * devices in the network, the number of alert warnings and the number of alarm errors.  Selecting the devices,
 * alerts or alarms label filters the node list through the onNodeFiltered call back interface defined below, which
 * has to be implemented inside the main activity.
 *
 * This fragment also displays the page navigation area which allows to page from one fragment to another fragment.
 * This purpose is also fulfilled through a call back to the main activity.
 *
 * Finally, the bottom frame of this fragment gives access to the user manual and quick reference guides.  The pdf
 * is downloaded asynchronously into the external files directory when it is not already present, and displayed once
 * the download has completed.  The read / write permissions need to be granted to actually download and/or display
 * the pdf.  A long press deletes the local copy so that a fresh one is downloaded.
 *
 * The setNetworkStatus function displays the status of the network connection in the page navigation area.
 */
public class SystemStatus extends Fragment {

    private static final String TAG = S49.LOGTAG;

    /**
     * {@link Context} for this activity.  Will be set through the onAttach function
     */
    private Context mcontext;

    /**
     * Root view of this fragment
     */
    private View vSystemStatus;

    /**
     * System status indicator field: total number of devices
     */
    private TextView tvNumberDevices;

    /**
     * System status indicator field: total number of warning alerts
     */
    private TextView tvNumberAlerts;

    /**
     * System status indicator field: total number of alarm errors
     */
    private TextView tvNumberErrors;

    /**
     * Page navigation text view for selecting the first page
     */
    private TextView tvPageClick1;

    /**
     * Page navigation text view for selecting the third page
     */
    private TextView tvPageClick3;

    /**
     * Page navigation text view for selecting the fourth page
     */
    private TextView tvPageClick4;

    /**
     * Mks logo at the bottom of this fragment
     */
    private ImageView ivLogo;

    /**
     * List of S49 devices provided to that fragment through its arguments
     */
    private ArrayList<S49device> s49Network;

    /**
     * Textview for supporting the look and feel of the quick reference pdf.
     */
    private TextView tvQuickReference;

    /**
     * Textview for supporting the look and feel of the user manual pdf.
     */
    private TextView tvUserManual;

    /**
     * Textview for supporting the look and feel of the about section.
     */
    private TextView tvAbout;

    /**
     * Pdf file currently being downloaded. Once the download has completed, it is
     * displayed in the pdf viewer.
     */
    private static File currentDownloadFile = null;

    /**
     * Flag indicating whether the network connection is OK.
     */
    private boolean networkOK;

    /**
     * Reason of the network problem (default is empty string when no problem).
     */
    private String networkErrorMsg;

    /**
     * Remember the current page (main fragment)
     */
    private int rememberPage;

    /**
     * Empty class constructor. This needs to be set when using fragments.
     */
    public SystemStatus() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment SystemStatus.
     */
    public static SystemStatus newInstance() {
        SystemStatus fragment = new SystemStatus();
        return fragment;
    }

    /**
     * Create that fragment and extract the list of nodes network.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // s49Network stays null when the fragment is created without arguments.
            s49Network = getArguments().getParcelableArrayList("S49list");
        }

        // Initialize the network status and the pdf download part
        networkOK = false;
        networkErrorMsg = "";
        rememberPage = 0;
        // The static download marker is cleared here so that a file remembered by an earlier
        // instance of this fragment is not opened by this one.
        currentDownloadFile = null;
    }

    /**
     * Create the view and its fields associated with that particular fragment
     *
     * @param inflater The standard layout inflater
     * @param container The main container associated with that view
     * @param savedInstanceState The bundle parameters
     * @return inflated layout view with all its fields populated
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_system_status, container, false);
        // These params replace the ones produced by inflate, since the view is inflated without
        // attaching to the container.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        v.setLayoutParams(params1);

        // Register the various callback
        tvNumberDevices = (TextView) v.findViewById(R.id.numberdevices);
        tvNumberAlerts = (TextView) v.findViewById(R.id.numberalerts);
        tvNumberErrors = (TextView) v.findViewById(R.id.numberalarms);

        TextView tv = (TextView) v.findViewById(R.id.deviceLabel);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callbacks are assigned in onAttach, which runs before onCreateView, so they
                // are set by the time a click can arrive.
                mNodeFilteredCallBack.onNodeFiltered(NodeListFilterOptions.All);
            }
        });

        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mEnumerateSelectedCallBack.onEnumerateSelected();
                // Returning true consumes the long press so that the filter click handler is not
                // also fired.
                return true;
            }
        });

        tv = (TextView) v.findViewById(R.id.alerts);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNodeFilteredCallBack.onNodeFiltered(NodeListFilterOptions.Alerts);
            }
        });

        tv = (TextView) v.findViewById(R.id.alarms);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNodeFilteredCallBack.onNodeFiltered(NodeListFilterOptions.Errors);
            }
        });

        // Register the various page navigation callback
        tvPageClick1 = (TextView) v.findViewById(R.id.page1Click);
        tvPageClick1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page indices 0, 2 and 3 passed here match the selectPage cases that
                // highlight page1Click, page3Click and page4Click.
                mFragmentNavCallBack.onFragmentNav(0);
            }
        });

        tvPageClick3 = (TextView) v.findViewById(R.id.page3Click);
        tvPageClick3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentNavCallBack.onFragmentNav(2);
            }
        });

        tvPageClick4 = (TextView) v.findViewById(R.id.page4Click);
        tvPageClick4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentNavCallBack.onFragmentNav(3);
            }
        });

        ivLogo = (ImageView) v.findViewById(R.id.logo);
        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.mks_website));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Register the pdf link and open the pdf file when selecting.
        tvQuickReference = (TextView) v.findViewById(R.id.quickReferenceClick);
        tvQuickReference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPDFfile(getString(R.string.quickreference_pdf), getString(R.string.quickreference_weblocation));
            }
        });

        // When long press on the quick reference, it will delete the local pdf and download a fresh copy
        tvQuickReference.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                replaceAndOpenPDFFile(getString(R.string.quickreference_pdf), getString(R.string.quickreference_weblocation));
                return true;
            }
        });

        // Register the pdf link and open the pdf file when selecting.
        tvUserManual = (TextView) v.findViewById(R.id.userManualClick);
        tvUserManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPDFfile(getString(R.string.usermanual_pdf), getString(R.string.usermanual_weblocation));
            }
        });

        // When long press on the user manual, it will delete the local pdf and download a fresh copy
        tvUserManual.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                replaceAndOpenPDFFile(getString(R.string.usermanual_pdf), getString(R.string.usermanual_weblocation));
                return true;
            }
        });

        // Register the About call back to the about fragment
        tvAbout = (TextView) v.findViewById(R.id.aboutClick);
        tvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAboutCallBack.onAbout();
            }
        });

        // Keep a reference to the root view
        vSystemStatus = v;

        // Initial setup of page
        selectPage(0);

        return v;
    }

    /**
     * Required to support the new permission Android SDK 6.0 support
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case S49.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // grantResults is empty when the permission request is interrupted, so the length
                // check comes before the index.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //permission granted
                    Log.i(TAG, "Read external storage permission granted");
                }
                else{
                    //permission denied
                    Log.i(TAG, "Read external storage permission denied");
                }
                break;

            case S49.MY_PERMISSIONS_REQUEST_INTERNET:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //permission granted
                    Log.i(TAG, "INTERNET permission granted");
                }
                else{
                    //permission denied
                    Log.i(TAG, "INTERNET permission denied");
                }
                break;

            case S49.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //permission granted
                    Log.i(TAG, "Write External Storage permission granted");
                }
                else{
                    //permission denied
                    Log.i(TAG, "Write External Storage permission denied");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Deletes the pdf file if previously existing, then opens it (downloading a fresh copy)
     * @param file The file to display
     * @param urlToDownload The URL from which the pdf needs to be downloaded
     */
    private void replaceAndOpenPDFFile(String file, String urlToDownload)
    {
        // Check the permission to write into the external file dir
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            }
            // The method returns here and the result handler only logs, so the user has to long
            // press again after granting.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, S49.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        }

        // Only delete the old file when connected, so that a new one can be downloaded
        if (isConnectedViaWifi()) {
            File pdfFile = new File(getContext().getExternalFilesDir(null), file);
            if( pdfFile.exists() )
            {
                boolean fileDelete = pdfFile.delete();
                if( fileDelete )
                {
                    Log.i(TAG, String.format("File %s deleted", file) );
                }
                else
                {
                    Log.i(TAG, String.format("Unable to delete file %s", file) );
                }
            }
        }
        else
        {
            Toast.makeText(getContext(), "Please connect to WIFI network to download new pdf, displaying old pdf", Toast.LENGTH_LONG).show();
        }
        // If the delete failed, the old file still exists and openPDFfile displays it without
        // downloading. After a successful delete it starts a new download.
        openPDFfile( file, urlToDownload );
    }

    /**
     * This function opens the pdf file, and downloads the pdf file if needed (external memory). Best care is taken to
     * handle the permissions for read and/or write.
     * @param file The file to display
     * @param urlToDownload The URL from which the pdf needs to be downloaded
     */
    private void openPDFfile(String file, String urlToDownload)
    {

        // Check the permission to read the external file dir
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            }
            // The open is not retried after the grant; the user has to tap again.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, S49.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            return;
        }

        // First determines if we already have a pdf file downloaded
        File pdfFile = new File(getContext().getExternalFilesDir(null), file);
        // An existing local copy is always shown as is. A fresh copy is fetched only through the
        // long press path, which deletes the file first.
        if (pdfFile.exists())
        {
            displayPDF(pdfFile);
        }
        else {
            // Download the file from the web location
            // Check that we have an active internet connection
            if (isConnectedViaWifi()) {
                Log.i(TAG, String.format("%s does not exist, trying to download", file));

                // Trigger the asynchronous download
                if (isDownloadManagerAvailable(getContext())) {

                    // Check the internet permission
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                        }
                        // currentDownloadFile has not been set yet at this point, so a denied
                        // request leaves no pending display.
                        requestPermissions(new String[]{Manifest.permission.INTERNET}, S49.MY_PERMISSIONS_REQUEST_INTERNET);
                        return;
                    }

                    // Remember the file, it is displayed once the download has completed
                    currentDownloadFile = pdfFile;
                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(urlToDownload));
                    request.setDescription(String.format("Downloading file %s from %s", file, urlToDownload));
                    request.setTitle(String.format("Downloading %s", file));

                    // setNotificationVisibility exists only from API level 11.
                    if (Build.VERSION.SDK_INT >= 11) {
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    // The destination must be the same path that openPDFfile checks
                    // (getExternalFilesDir(null) plus the file name). Otherwise the next open
                    // would not find the copy and would download it again.
                    request.setDestinationInExternalFilesDir(getContext(), null, file);

                    // get download service and enqueue file
                    DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    // The id returned by enqueue is not kept. Completion is matched only through
                    // currentDownloadFile.
                    manager.enqueue(request);

                }
            } else {
                // No download is queued while offline, and nothing is displayed.
                Toast.makeText(getContext(), "Please connect to WIFI network to download pdf", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Displays the actual PDF file
     * @param pdfFile The PDF file to display
     */
    private void displayPDF( File pdfFile )
    {
        Uri urit = Uri.fromFile(pdfFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(urit, "application/pdf");
        startActivity(intent);
    }

    /**
     * Download helper functions
     *
     * @param context The application context
     * @return True if download manager exists
     */
    public static boolean isDownloadManagerAvailable(Context context) {
        // DownloadManager exists from API level 9 (GINGERBREAD) onward. The context argument is
        // not used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Determines if there is an active, connected network
     * @return True if the active network is connected
     */
    private boolean isConnectedViaWifi()
    {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = mConnectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network. No network type is
        // checked, so any connected active network is accepted here, not only Wi-Fi.
        if (mWifi != null) {
            return mWifi.isConnected();
        }
        else
        {
            return false;
        }
    }

    /**
     * Updates the network status shown in the first page navigation field
     * @param status True if the network is OK
     * @param msg The network error message
     */
    public void setNetworkStatus( boolean status, String msg )
    {
        networkOK = status;
        networkErrorMsg = msg;
        // Only the background and text of the first field are changed; text color and typeface
        // keep whatever selectPage last set. In the error case the text is the message alone,
        // while selectPage shows the network label, a colon and then the message.
        if( networkOK )
        {
            if (rememberPage == 0) {
                // This needs onAttach (for mcontext) and onCreateView (for tvPageClick1) to have
                // run before any network status is pushed in.
                tvPageClick1.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.backPageSelected));
            } else {
                tvPageClick1.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.backPageNotSelected));
            }
            tvPageClick1.setText(getResources().getString(R.string.s49networkmsg));
        }
        else
        {
            tvPageClick1.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.backPageNetworkError));
            tvPageClick1.setText(networkErrorMsg);
        }
    }

    /**
     * Handler to update field with actual values. This ensures that we remove the computation from the onCreate
     * that create the view and its fields.
     * @param systemStatusInfo The system status
     */
    public void updateNumbers( SystemStatusBean systemStatusInfo )
    {
        // "%3d" pads to a width of at least three, right aligned: 7 becomes "  7" and 42 becomes "
        // 42". A value of 1234 prints as "1234", because the width is a minimum and nothing is
        // truncated.
        tvNumberDevices.setText(String.format("%3d",systemStatusInfo.getNumberDevices()));
        tvNumberAlerts.setText(String.format("%3d",systemStatusInfo.getNumberAlerts()));
        tvNumberErrors.setText(String.format("%3d",systemStatusInfo.getNumberErrors()));

    }

    /**
     * Select a new page based on the new argument and update the field accordingly (colors and background).
     * @param fragmentPage The page to display in the page list. Any page other than 0, 2 or 3 will display all three
     *                     pages in non-selected format
     */
    public void selectPage( int fragmentPage )
    {
        // This to remember it to be able to select page during network problems. Not the best MVC implementation
        rememberPage = fragmentPage;

        switch( fragmentPage )
        {
            case 0:
                tvPageClick1.setTextColor(ContextCompat.getColor(mcontext, R.color.pageSelected));
                if( networkOK )
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageSelected) );
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg));
                }
                else
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNetworkError) );
                    // The error text is the network label followed by a colon and the stored
                    // message.
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg) + ":" +  networkErrorMsg);
                }
                tvPageClick1.setTypeface(null, Typeface.BOLD);

                tvPageClick3.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                tvPageClick3.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                tvPageClick3.setTypeface(null, Typeface.NORMAL);

                tvPageClick4.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                tvPageClick4.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                tvPageClick4.setTypeface(null, Typeface.NORMAL);

                break;

            // Page 1 has no navigation field in this fragment, so it renders the same as the
            // default case: nothing is highlighted, but the network state is still shown in the
            // first field.
            case 1:
                tvPageClick1.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                if( networkOK )
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg));
                }
                else
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNetworkError) );
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg) + ":" +  networkErrorMsg);
                }
                tvPageClick1.setTypeface(null, Typeface.NORMAL);

                tvPageClick3.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                tvPageClick3.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                tvPageClick3.setTypeface(null, Typeface.NORMAL);

                tvPageClick4.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                tvPageClick4.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                tvPageClick4.setTypeface(null, Typeface.NORMAL);

                break;

            case 2:
                tvPageClick1.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                if( networkOK )
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg));
                }
                else
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNetworkError) );
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg) + ":" +  networkErrorMsg);
                }
                tvPageClick1.setTypeface(null, Typeface.NORMAL);

                tvPageClick3.setTextColor(ContextCompat.getColor(mcontext, R.color.pageSelected));
                tvPageClick3.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageSelected) );
                tvPageClick3.setTypeface(null, Typeface.BOLD);

                tvPageClick4.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                tvPageClick4.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                tvPageClick4.setTypeface(null, Typeface.NORMAL);

                break;

            case 3:
                tvPageClick1.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                if( networkOK )
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg));
                }
                else
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNetworkError) );
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg) + ":" +  networkErrorMsg);
                }
                tvPageClick1.setTypeface(null, Typeface.NORMAL);

                tvPageClick3.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                tvPageClick3.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                tvPageClick3.setTypeface(null, Typeface.NORMAL);

                tvPageClick4.setTextColor(ContextCompat.getColor(mcontext, R.color.pageSelected));
                tvPageClick4.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageSelected) );
                tvPageClick4.setTypeface(null, Typeface.BOLD);

                break;

            default:
                tvPageClick1.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                if( networkOK )
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg));
                }
                else
                {
                    tvPageClick1.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNetworkError) );
                    tvPageClick1.setText(getResources().getString(R.string.s49networkmsg) + ":" +  networkErrorMsg);
                }
                tvPageClick1.setTypeface(null, Typeface.NORMAL);

                tvPageClick3.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                tvPageClick3.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                tvPageClick3.setTypeface(null, Typeface.NORMAL);

                tvPageClick4.setTextColor(ContextCompat.getColor(mcontext, R.color.pageNotSelected));
                tvPageClick4.setBackgroundColor( ContextCompat.getColor( mcontext, R.color.backPageNotSelected) );
                tvPageClick4.setTypeface(null, Typeface.NORMAL);

                break;
        }
    }

    /**
     * Register the download manager. This needs to be unregister when receiving the onPause message.
     */
    @Override
    public void onResume() {

        // Register the download complete broadcast receiver
        getContext().registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        super.onResume();
    }

    /**
     * Unregister the download manager. This needs to be registered when receiving the onResume message
     */
    @Override
    public void onPause() {
        getContext().unregisterReceiver( onCompleteDownload);
        super.onPause();
    }

    /**
     * Receiver for the download complete broadcast, displays the downloaded pdf
     */
    BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // The onCompleteDownload call back is always launched when the download manager has completed its job,
            // also when the download failed: only a file that arrived is displayed.
            if( currentDownloadFile != null )
            {
                if( currentDownloadFile.exists() )
                    displayPDF(currentDownloadFile);
                // The marker is cleared after display so that a later, unrelated completion does
                // not reopen the same pdf.
                currentDownloadFile = null;
            }
        }
    };

    /******************************** MVC Main Activity Interface methods *****************************************/

    /**
     * When the fragment is attached to the activity, check that we can read / set the listener. If not, throw
     *
     * @param context The context of the main activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mcontext = context;
        // Each required interface is checked in turn. The first one the activity lacks throws, and
        // attaching the fragment fails.
        if (context instanceof OnNodeFilteredListener) {
            mNodeFilteredCallBack = (OnNodeFilteredListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNodeFilteredListener");
        }
        if (context instanceof OnEnumerateSelectedListener) {
            mEnumerateSelectedCallBack = (OnEnumerateSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnumerateSelectedListener");
        }
        if (context instanceof OnFragmentNavListener) {
            mFragmentNavCallBack = (OnFragmentNavListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentNavListener");
        }
        if (context instanceof OnAboutListener) {
            mAboutCallBack = (OnAboutListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAboutListener");
        }
    }

    /**
     * When the fragment is detached from the main activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Interface to act as a call back function to be implemented inside the activity.
     */
    public interface OnNodeFilteredListener {
        // Interface for linking to the main activity
        void onNodeFiltered(NodeListFilterOptions filterOption);
    }

    /**
     * Interface to act as a call back function to be implemented inside the activity to support long press
     */
    public interface OnEnumerateSelectedListener {
        // Interface for linking to the main activity
        void onEnumerateSelected();
    }

    /**
     * Call back interface to navigate between fragment in the main activity
     */
    public interface OnFragmentNavListener {
        // Interface for linking to the main activity
        void onFragmentNav(int fragmentPage);
    }

    /**
     * Call back interface to display the about section in the main activity
     */
    public interface OnAboutListener {
        // Interface for linking to the main activity
        void onAbout();
    }

    // Interfaces attached to the main activity
    OnNodeFilteredListener mNodeFilteredCallBack;
    OnEnumerateSelectedListener mEnumerateSelectedCallBack;
    OnFragmentNavListener mFragmentNavCallBack;
    OnAboutListener mAboutCallBack;
}
