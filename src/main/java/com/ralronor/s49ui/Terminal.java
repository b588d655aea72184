/*
 * Shows the registers of one networked device in a fragment and lets the user read, edit and
 * broadcast them, with a scrolling text log below. The host activity must implement four callback
 * interfaces, and onAttach checks for each one. onCreateView binds every view and passes each
 * register view through configureRegisterView. That call records the view's edit mode in
 * registerViewMap and its format in registerFormatMap, and installs listeners that write changed
 * values back through onUpdateS49Field. The host then calls updateDeviceList to fill the linked
 * device and tag spinners, and updateRegisters to show one device; updateRegisters also turns that
 * device's PSWW value into an active edit mode, which configureTerminalInputs uses to enable only
 * the views that mode allows. mS49device is the shared state: every write goes to its MDA and is
 * skipped while it is null.
 */
package com.ralronor.s49ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UnknownFormatConversionException;

/**
 * Also serves as the long-click listener of the output log, where a long press toggles between the
 * normal layout and a full-height dump of decoded error bits.
 */
public class Terminal extends Fragment implements View.OnLongClickListener{
	
	// values for register write out of range errors
	
	private static final int CMD_MINIMUM = 0;
	/**
	 * Each MINIMUM and MAXIMUM pair is an inclusive range. Pairs handed to configureRegisterView
	 * bound typed edits, and the pairs named in broadcastSend bound broadcast values, so CMD's 0
	 * to 2000 covers every value in the command spinner.
	 */
	private static final int CMD_MAXIMUM = 2000;

	private static final int SLA_MINIMUM = 0;
	private static final int SLA_MAXIMUM = 300;

	private static final int HTA_MINIMUM = 5;
	private static final int HTA_MAXIMUM = 99;

	private static final int LTA_MINIMUM = 5;
	private static final int LTA_MAXIMUM = 99;

	private static final int CST_MINIMUM = 0;
	private static final int CST_MAXIMUM = 1000;

	private static final int CTO_MINIMUM = -20;
	private static final int CTO_MAXIMUM = 20;

	private static final int TCR_MINIMUM = 0;
	private static final int TCR_MAXIMUM = 20;

	private static final int CJTCR_MINIMUM = 0;
	private static final int CJTCR_MAXIMUM = 20;

	private static final int STT_MINIMUM = 0;
	private static final int STT_MAXIMUM = 65535;

	/**
	 * Spans the whole int range, so any value that parses passes the check; EOT and PWRRLY use it,
	 * and both have edit mode -1, so they never become editable.
	 */
	private static final int RSN_MINIMUM = Integer.MIN_VALUE;
	private static final int RSN_MAXIMUM = Integer.MAX_VALUE;

	private static final int CCG_MINIMUM = 0;
	private static final int CCG_MAXIMUM = 30;

	private static final int CMS_MINIMUM = 2;
	private static final int CMS_MAXIMUM = 3;

	/**
	 * Values written by the CMS spinner for positions 0 and 1; updateRegisters maps a read value
	 * back to a position by subtracting 2, so a value of 3 selects position 1.
	 */
	private static final int CMS_HYST_OPTION = 2;
	private static final int CMS_PID_OPTION = 3;

	private static final int TMU_MINIMUM = 0;
	private static final int TMU_MAXIMUM = 1;

	private static final int MDA_MINIMUM = 1;
	private static final int MDA_MAXIMUM = 246;

	private static final int RT_MINIMUM = 0;
	private static final int RT_MAXIMUM = 1000;

	private static final int CT_MINIMUM = 1;
	private static final int CT_MAXIMUM = 100;

	private static final int KP_MINIMUM = 0;
	private static final int KP_MAXIMUM = 999;

	private static final int KI_MINIMUM = 0;
	private static final int KI_MAXIMUM = 999;

	private static final int KD_MINIMUM = 0;
	private static final int KD_MAXIMUM = 999;

	private static final int HYS_MINIMUM = 1;
	private static final int HYS_MAXIMUM = 28;

	/**
	 * Bounds used when PSWW is broadcast; the PSWW field itself is configured with MIN16BIT and
	 * MAX16BIT, which hold the same numbers.
	 */
	private static final int PSWW_MINIMUM = -32767;
	private static final int PSWW_MAXIMUM =  32767;

	private static final int CONFIGSEL_MINIMUM = 0;
	private static final int CONFIGSEL_MAXIMUM = 1;

	private static final int CURRENTMONSUSPEND_MINIMUM = 0;
	private static final int CURRENTMONSUSPEND_MAXIMUM = 1;


	
	// strings for register button mapping

	private static final String PSWWString = "PSWW";
	/**
	 * Register names double as labels in toasts and log lines, as broadcast spinner items matched
	 * by broadcastSend, and as suffixes for reflection. A name passed to configureRegisterView is
	 * looked up as the method "set" + name taking an int on S49device, so "HTA" calls setHTA(int).
	 * Changing a constant's text changes which setter is looked up.
	 */
	private static final String MODString = "MOD";
	private static final String FWVMString = "FWV_M";
	private static final String FWVSString = "FWV_S";
	private static final String MDAString = "MDA";
	private static final String MAINSVString = "MAINS_V";
	private static final String CSTString = "CST";
	private static final String SLAString = "SLA";
	private static final String HTAString = "HTA";
	private static final String LTAString = "LTA";
	private static final String TMEASString = "TMEAS";
	private static final String TDELTAString = "TDELTA";
	private static final String TMUString = "TMU";
	private static final String CMSString = "CMS";
	private static final String CTString = "PID_CT";
	private static final String RTString = "PID_RT";
	private static final String KPString = "PID_KP";
	private static final String KIString = "PID_KI";
	private static final String KDString = "PID_KD";
	private static final String HYSString = "HYS";
	private static final String CTOString = "CTO";
	private static final String TCRString = "TCR";
	private static final String CJTCRString = "CJTCR";
	private static final String STTString = "STT";
	private static final String CCGString = "CCG";
	private static final String EOTString = "EOT";
	private static final String PWRRLYString = "PWRRLY";
	private static final String TCJ1String = "TCJ1";
	private static final String TCJ2String = "TCJ2";
	private static final String CFGMAJString = "CFGMAJ";
	private static final String CFGMINString = "CFGMIN";
	private static final String MAXSLAString = "MAXSLA";
	private static final String MAXCSTString = "MAXCST";
	private static final String CSTARTString = "CSTART";
	private static final String WSTARTString = "WSTART";
	private static final String WDRString = "WDR";
	private static final String TASString = "TAS";
	private static final String TADJ1String = "TADJ1";
	private static final String TADJ2String = "TADJ2";
	private static final String TC1String = "TC1";
	private static final String TC2String = "TC2";
	private static final String CUSString = "CUS";
	private static final String CDSString = "CDS";
	private static final String ERRHString = "ERRH";
	private static final String ERRLString = "ERRL";
	private static final String BRDIDString = "BRDID";
	private static final String BRDIDCNTString = "BRDIDCNT";
	private static final String PRODGENString = "PRODGEN";
	private static final String HWVERSIONString = "HWVERSION";
	private static final String BOOTVERHString = "BOOTVERH";
	private static final String BOOTVERLString = "BOOTVERL";
	private static final String EEPROMADDRString = "EEPROMADDR";
	private static final String EEPROMDATAString = "EEPROMDATA";
	private static final String SCRATCHADDRString = "SCRATCHADDR";
	private static final String SCRATCHDATAString = "SCRATCHDATA";
	private static final String V5RAILVString = "V5RAILV";
	private static final String V5RAILCNTString = "V5RAILCNT";
	private static final String IMEASString = "IMEAS";
	private static final String ISENSEVString = "ISENSEV";
	private static final String ISENSECNTString = "ISENSECNT";
	private static final String ADC1TCCNTString = "ADC1TCCNT";
	private static final String ADC2TCCNTString = "ADC2TCCNT";
	private static final String ADC1TSCNTString = "ADC1TSCNT";
	private static final String ADC2TSCNTString = "ADC2TSCNT";
	private static final String JACKETIDString = "JACKETID";
	private static final String JACKETIDCNTString = "JACKETIDCNT";
	private static final String ZEROCROSSString = "ZEROCROSS";
	private static final String TRIACString = "TRIAC";
	private static final String CTRLRELAYString = "CTRLRELAY";
	private static final String SAFETYRELAYString = "SAFETYRELAY";
	private static final String PREVRESETString = "PREVRESET";
	private static final String EXITCODEString = "EXITCODE";
	private static final String BUFSTATUSString = "BUFSTATUS";
	private static final String STACKSTATUSString = "STACKSTATUS";
	private static final String CONFIGSELString = "CONFIGSEL";
	private static final String ITHRESHONHIGHString = "ITHRESONHIGH";
	private static final String ITHRESHONLOWString = "ITHRESHONLOW";
	private static final String ITHRESHOFFString = "ITHRESHOFF";
	private static final String CURRENTMONSUSPENDString = "CURRENTMONSUSPEND";
	private static final String NOOP_LTASLAVEString = "NOOP_LTASLAVE";
	private static final String LTTString = "LTT";
	private static final String SNString = "SN";
	private static final String CD_MMDDString = "CD_MMDD";
	private static final String CD_YEARString = "CD_YEAR";
	private static final String USERCRCString = "USERCRC";
	private static final String TVALIDString = "TVALID";
	private static final String FACCRCString = "FACCRC";
	private static final String CMDString = "CMD";

	private static final String CJDELTAString  = "CJDELTA";

	/**
	 * Placeholder at position 0 of the broadcast spinner; the send button refuses to send while it
	 * is selected.
	 */
	private static final String SelectString = "Select";

	/**
	 * Broadcast controls: a value field, a send button and, declared further down, the register
	 * spinner. configureTerminalInputs enables and disables all three together.
	 */
	private TextView tvBroadcastValue;
	private TextView tvBroadcastSend;
	private TextView tvOutputText;
	private TextView tvLockedMessage;
	
	/**
	 * Counters filled by updateStat; tvResetStat only forwards clicks to onResetStat.
	 */
	private TextView tvSentStat;
	private TextView tvReceivedStat;
	private TextView tvRetryStat;
	private TextView tvResetStat;

	private Spinner tvBroadcastRegister;
	/**
	 * The device spinner and the tag spinner hold parallel lists built by updateDeviceList, so a
	 * position in one names the same device in the other, with position 0 a placeholder in both.
	 */
	private Spinner tvDevice;
	private TextView tvPSWW;
	private TextView tvMOD;
	private Spinner tvTAG;
	private TextView tvFWV_S;
	private TextView tvFWV_M;
	private TextView tvMDA;
	private TextView tvMAINS_V;
	private TextView tvTOD;
	private TextView tvTMEAS;
	private TextView tvTDELTA;
	private TextView tvCST;
	private TextView tvSLA;
	private TextView tvHTA;
	private TextView tvLTA;
	private TextView tvRT;
	private TextView tvCT;
	private TextView tvKP;
	private TextView tvKI;
	private TextView tvKD;
	private Spinner tvTMU;
	private Spinner tvCMS;
	private TextView tvHYS;
	private TextView tvCTO;
	private TextView tvTCR;
	private TextView tvCJTCR;
	private TextView tvSTT;
	private TextView tvCCG;
	private TextView tvEOT;
	private TextView tvPWRRLY;
	private TextView tvTVALID;

	private TextView tvTCJ1;
	private TextView tvTCJ2;
	private TextView tvCFGMAJ;
	private TextView tvCFGMIN;
	private TextView tvMAXSLA;
	private TextView tvMAXCST;
	private TextView tvCSTART;
	private TextView tvWSTART;
	private TextView tvWDR;
	private TextView tvCJDELTA;

	private Spinner  tvCMD;
	
	private TextView tvTAS;
	private TextView tvTADJ1;
	private TextView tvTADJ2;
	private TextView tvTC1;
	private TextView tvTC2;

	private TextView tvCUS;
	private TextView tvCDS;
	private TextView tvERRH;
	private TextView tvERRL;
	
	private TextView tvBRDID;
	private TextView tvBRDIDCNT;
	private TextView tvPRODGEN;
	private TextView tvHWVERSION;
	private TextView tvBOOTVERH;
	private TextView tvBOOTVERL;
	private TextView tvEEPROMADDR;
	private TextView tvEEPROMDATA;
	private TextView tvSCRATCHADDR;
	private TextView tvSCRATCHDATA;
	private TextView tvV5RAILV;
	private TextView tvV5RAILCNT;
	private TextView tvIMEAS;
	private TextView tvISENSEV;
	private TextView tvISENSECNT;
	private TextView tvADC1TCCNT;
	private TextView tvADC2TCCNT;
	private TextView tvADC1TSCNT;
	private TextView tvADC2TSCNT;
	private TextView tvJACKETID;
	private TextView tvJACKETIDCNT;
	private TextView tvZEROCROSS;
	private TextView tvTRIAC;
	private TextView tvCTRLRELAY;
	private TextView tvSAFETYRELAY;
	private TextView tvPREVRESET;
	private TextView tvEXITCODE;
	private TextView tvBUFSTATUS;
	private TextView tvSTACKSTATUS;
	private TextView tvCONFIGSEL;
	private TextView tvITHRESONHIGH;
	private TextView tvITHRESHONLOW;
	private TextView tvITHRESHOFF;
	private TextView tvCURRENTMONSUSPEND;
	private TextView tvNOOP_LTASLAVE;
	private TextView tvLTT;
	private TextView tvSN;
	private TextView tvCD_MMDD;
	private TextView tvCD_YEAR;
	private TextView tvUSERCRC;
	private TextView tvFACCRC;
	
	// Variables that keep track of the devices list and if there is any changes

	private String[] prevDevices = new String[]{};
	/**
	 * Together with prevDevices, holds the lists last given to the spinners; updateDeviceList
	 * compares the new lists against both and rebuilds the adapters only when either differs.
	 */
	private String[] prevTags    = new String[]{};
	private int deviceSelected;
	private boolean locked;

	/**
	 * Labels for the TMU spinner, the Celsius and Fahrenheit degree signs, which write 0 and 1.
	 */
	private String[] temperatureOptions = new String[]{"\u2103", "\u2109"};
	private String[] CMSOptions = new String[]{"HYS", "PID"};
	/**
	 * Choices for the broadcast register spinner; every entry after the placeholder has a branch
	 * in broadcastSend that sets its register number and range.
	 */
	private String[] broadcastRegisterOptions = new String[]{SelectString, CSTString, SLAString, HTAString, LTAString, CTOString, TCRString, HYSString, STTString, CMDString, CCGString, PSWWString};
	
	/**
	 * Initial device list from the "S49list" argument, handed to updateDeviceList once the view
	 * exists.
	 */
	private ArrayList<S49device> ms49network;

	/**
	 * Device currently shown. Every write path reads its MDA and skips writing while it is null;
	 * updateDeviceList clears it and updateRegisters sets it.
	 */
	private S49device mS49device;
    private View mView;
    /**
     * The register area and the output log share the screen. scrollSizeShrink and scrollSizeGrow
     * resize the register area, while outputTextGrow hides it so the log can fill the space.
     */
    private ViewGroup vgRegisterScrollArea, vgDebugArea;
    private DisplayMetrics metrics;
    
    /**
     * Maps each register view, plus the tag spinner, to the lowest active edit mode that makes it
     * writable; -1 means it never becomes writable.
     */
    private Map<View, Integer> registerViewMap = new HashMap<View,Integer>();
    /**
     * Format for each register TextView. safeFormat and configureTerminalInputs look a view up
     * here, so a TextView must pass through configureRegisterView before either is used on it.
     */
    private Map<TextView, String> registerFormatMap = new HashMap<TextView,String>();
    
    /**
     * Log text kept outside the view, so onResume can restore it after the view is recreated.
     */
    private StringBuilder outputString;
    /**
     * Once the log passes 10240 characters its first 2048 are cut, so a log of 10300 characters
     * drops to 8252; the cut can fall in the middle of a line.
     */
    public static final int     maxStringSize  = 10*1024;
    public static final int     trimStringSize =  2*1024;
    
    private static final int BROADCAST_REGISTER = 0;
    
    /**
     * Symmetric default range of plus or minus 32767, used for generic registers and as the
     * starting range in broadcastSend.
     */
    private static final int MIN16BIT = -32767;
    private static final int MAX16BIT =  32767;
    
    /**
     * Reads are masked to their low 16 bits so they show as unsigned; for example, -1 shows as
     * 65535.
     */
    private static final int MASK16BIT = 0xFFFF;
    private static final int MASK32BIT = 0xFFFFFFFF;
    
    /**
     * Resource names looked up at run time with getIdentifier in enableDisableView and
     * setRegisterBackground, so renaming the resources they point at breaks those lookups without
     * a compile error.
     */
    private static final String readWriteTextColor   = "@android:color/black";
    private static final String readWriteBackground  = "@drawable/roundedge_rectangle";
    private static final String readOnlyTextColor    = "@color/material_grey_800";
    private static final String readOnlyBackground   = "@drawable/roundedge_rectangle_lightgraysolid";
    
    // Keep track of the prior active mode so register inputs can be set to the password required without
    // resetting for every password entry
    
    private int previousActiveMode = -3;

	// On Long Click Debug handlers for register displays.
	
	@Override
	public boolean onLongClick(View v){

		// A long press toggles. While the register area is hidden, the log shrinks back and the
		// area returns; otherwise the three error lists are written and the log grows over the
		// register area.
		FileLogger.appendLog(true, "Long press to view error bit data");

		if(vgRegisterScrollArea.getVisibility() == View.GONE){
			outputTextShrink();
		}
		else{
			// Without a shown device, each register is passed as 0xFFFF with all 16 bits set, so
			// the dump still has input to list.
			int reg1 = mS49device == null ? 0xFFFF : mS49device.getERR1();
			int reg2 = mS49device == null ? 0xFFFF : mS49device.getERR2();
			int cds  = mS49device == null ? 0xFFFF : mS49device.getCDS();

			// The same three values feed the full list of active data, then the highest-severity
			// errors, then the highest-severity alerts, each under its own heading.
			List<ErrorBits.BitData> errors = ErrorBits.getAllActiveData(reg1, reg2, cds);

			writeOutputText("--- ALL ERROR DATA ---");
			for(ErrorBits.BitData bd : errors){
				writeOutputText(bd.toString());
			}

			writeOutputText("--- HIGHEST PRIORITY ERROR DATA ---");
			errors = ErrorBits.getHighestSeverityErrorData(reg1, reg2, cds);
			for(ErrorBits.BitData bd : errors){
				writeOutputText(bd.toString());
			}

			writeOutputText("--- HIGHEST PRIORITY ALERT DATA ---");
			errors = ErrorBits.getHighestSeverityAlertData(reg1, reg2, cds);
			for(ErrorBits.BitData bd : errors){
				writeOutputText(bd.toString());
			}
			outputTextGrow();
		}
		return true;
	}

	/**
	 * Builds the fragment without an argument bundle, so ms49network is filled only if a caller
	 * sets arguments holding "S49list" before onCreate runs.
	 */
	public static Terminal newInstance() {
        Terminal fragment = new Terminal();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sized a little above maxStringSize, so most appends before the trim point do not need to
        // grow the buffer.
        outputString = new StringBuilder(maxStringSize + 100);
        
        mS49device = null;
        deviceSelected = 0;
        
        if (getArguments() != null) {
        	ms49network = getArguments().getParcelableArrayList("S49list");
        }
    }
    
    private View configureRegisterView(String name, View view, int register, Object min, Object max, int editMode, String format){
    	
    	registerViewMap.put(view, editMode);
    	
    	if(view instanceof TextView){
    		final TextView textView = (TextView) view;
    		registerFormatMap.put(textView, format);
    		textView.setOnFocusChangeListener(new TerminalFocusChangeListener(name, textView, register, min, max, format));
	    	textView.setOnEditorActionListener(new Terminal.TerminalEditorActionListener(name, textView));
	    	textView.setOnKeyListener(new Terminal.TerminalKeyListener(name, textView));
	    	
	    	if(format != null && format.indexOf('x') > 0){
	    		textView.setKeyListener(DigitsKeyListener.getInstance("01234567890ABCDEF"));
	    	}
	    	
	    	enableDisableView(editMode == 0, (TextView) view);
    	}
    	else if(view instanceof Spinner){
    		final Spinner spinnerView = (Spinner) view;
    		
    		final String[] disp = (String[])min;
    		final int[] vals    = (int[])max;

	    	spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	    		
	    		@Override
	    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    			
					int val = 0;
	    			
	    			try{
		    			val = vals[position];
		    			
		    			if(!CMDString.equals(name) || val != 0){
			    			if(mS49device != null){
			    				Method setter = mS49device.getClass().getMethod("set" + name, int.class);
			    				setter.invoke(mS49device, val);
			    				mOnUpdateS49FieldCallBack.onUpdateS49Field(mS49device.getMDA(), register, Integer.toString(val));
			    			}
		    			}
	    			}
	    			catch (Exception ex){
	    				FileLogger.appendLog(false, "Unable to set value: " + val + " :" + ex.getMessage());
	    			}
	    			
	    			writeOutputText(String.format("Selected %s", disp[position] + " => " + val));
	    		}
	    		
	    		@Override
	    		public void onNothingSelected(AdapterView<?> parent) {
	    		    // Do nothing.
	    		}
	    	});
	    	
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, disp);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		spinnerView.setAdapter(adapter);
    		
	    	enableDisableView(editMode == 0, (Spinner) view);
    	}
		return view;
    }

    public void scrollSizeShrink(){
    	
		// Gives a focused register field room by hiding the log and setting the register area to
		// the small height.
		tvOutputText.setVisibility(View.GONE);

    	ViewGroup.LayoutParams params = vgRegisterScrollArea.getLayoutParams();
    	
    	float sizedp = getResources().getDimension(R.dimen.register_scroll_area_small);
    	// The dimension is treated as an sp value and scaled by the display metrics that
    	// onCreateView stores, so metrics must be set before this runs.
    	float pixelsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizedp, metrics);
    	params.height = (int)pixelsize;
    	vgRegisterScrollArea.setLayoutParams(params);
    }

    /**
     * Restores the normal layout after editing: the log returns to its normal height and becomes
     * visible, and the register area takes the large height. onCreateView also calls it to set the
     * first layout.
     */
    public void scrollSizeGrow(){
    	
		// make size of output smaller first so we have room to grow
		
		outputTextShrink();
		tvOutputText.setVisibility(View.VISIBLE);
    	ViewGroup.LayoutParams params = vgRegisterScrollArea.getLayoutParams();
    	
    	float sizedp = getResources().getDimension(R.dimen.register_scroll_area_large);
    	float pixelsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizedp, metrics);
    	params.height = (int)pixelsize;
    	vgRegisterScrollArea.setLayoutParams(params);
    	
    }
    
	/**
	 * The field has just dropped focus, so no view may hold it: the window's token is used.
	 */
	public void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/**
	 * Debug view for long presses: hides the register area and stretches the log to the grow
	 * height. outputTextShrink undoes both.
	 */
	public void outputTextGrow(){
		
		// Set the size of the window to the maximum size.  
		// This is used to write out debug information.
		
		vgRegisterScrollArea.setVisibility(View.GONE);
		
    	ViewGroup.LayoutParams params = tvOutputText.getLayoutParams();
    	
   		float sizedp = getResources().getDimension(R.dimen.output_window_size_grow);
    	float pixelsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizedp, metrics);
    	params.height = (int)pixelsize;
    	tvOutputText.setLayoutParams(params);
	}

	public void outputTextShrink(){
	
    	ViewGroup.LayoutParams params = tvOutputText.getLayoutParams();
    	
    	float sizedp     = getResources().getDimension(R.dimen.output_window_size);
    	float pixelsize  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizedp, metrics);
    	
    	params.height = (int)pixelsize;
    	tvOutputText.setLayoutParams(params);
    	
    	// make visible again
    	
    	vgRegisterScrollArea.setVisibility(View.VISIBLE);
	}

	/**
	 * Appends one line to the retained log and shows the whole buffer. Only the buffer is checked
	 * for null, so tvOutputText must already be bound when this is called.
	 */
	public void writeOutputText(String outputText) {
		
		// Check that the buffer has been created before trying to use it.
		
		if (outputString == null) return;
		
		// Separators go only between entries, so the first line has no blank line above it.
		if(outputString.length() > 0){
			outputString.append(System.getProperty ("line.separator"));
		}
		
		outputString.append(outputText);
		
		if(outputString.length() > maxStringSize){
			// The oldest text is removed first, so the newest lines stay in the view.
			outputString.delete(0, trimStringSize);
		}
		
		tvOutputText.setText(outputString.toString());
    }

	/**
	 * Rebuilds the device and tag spinners when the network changes and leaves them alone
	 * otherwise, so a refresh with the same devices keeps the current selection.
	 */
	public void updateDeviceList(ArrayList<S49device> ms49Network) {
		

		// create a copy of the new devices detected
		
		int networkSize = ms49Network.size();

		// Index 0 holds a placeholder and device i goes to i + 1 in both arrays; for devices with
		// MDA 5 and 7, the device list is {"Select Device", "5", "7"}.
		String[] devices = new String[networkSize + 1];
		String[] userTags = new String[networkSize + 1];
		
		devices[0]  = "Select Device";
		userTags[0] = "Select UserTag";

		for (int i = 0; i < networkSize; i++) {

			S49device tempdevice = ms49Network.get(i);
			int modbusAddress    = tempdevice.getMDA();
			
			devices[i+1]  = Integer.toString(modbusAddress);
			userTags[i+1] = tempdevice.getTAG();
		}
		
		// compare with old copy.  If equal, don't do anything
		
		if (Arrays.equals(devices, prevDevices) && Arrays.equals(userTags, prevTags)) {
			// array not modified, skipping
			Log.v(S49.LOGTAG, "No changes to device list");
			
		} else {
			
			// Both spinners get new adapters built from the same-index arrays, which keeps their
			// positions aligned.
			ArrayAdapter<String> adapterDevice = new ArrayAdapter<String>(getContext(),
					android.R.layout.simple_spinner_dropdown_item, devices);
			
	        adapterDevice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        tvDevice.setAdapter(adapterDevice);

	        ArrayAdapter<String> adapterUserTag = new ArrayAdapter<String>(getContext(),
					android.R.layout.simple_spinner_dropdown_item, userTags);
			
	        adapterDevice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        tvTAG.setAdapter(adapterUserTag);
	        
	        // The shown device is dropped until the next updateRegisters call, so edits made in
	        // between write nothing.
	        mS49device = null;
	        
			// Stored for the comparison on the next call.
			prevDevices = devices;
			prevTags    = userTags;
		}
    }

    /**
     * Shows one device or clears the display. With null, nothing is written and the fields go
     * blank, or show sample text while FileLogger.DEBUG is set. With a device, it becomes
     * mS49device, its PSWW picks the active edit mode, and the device and tag spinners move to its
     * MDA. Every field is then filled from the device through safeFormat, the binary helper or
     * convertTODtoString.
     */
    public void updateRegisters(int nodeSelected, S49device device){
    	
    	if(device == null){
    		
    		// The spinner resets below must not write to the device shown before.
    		mS49device = null;
    		
    		// Position 0 is the placeholder, whose label does not parse, so the device listener
    		// sends nothing for it.
    		if(tvDevice.getSelectedItemPosition() != 0){
    			tvDevice.setSelection(0);
    		}
    		
    		if(tvTAG.getSelectedItemPosition() != 0){
    			tvTAG.setSelection(0);
    		}
    		
    		// Sample values are display text only and are never written.
    		boolean bDiag = FileLogger.DEBUG;
    		
    		tvPSWW.setText(bDiag ? "0?" : "");
			tvMOD.setText(bDiag ? "S49 UL" : "");
			
			tvFWV_M.setText(bDiag ? "0000" : "");
			tvFWV_S.setText(bDiag ? "1111" : "");
			tvMDA.setText(bDiag ? "0" : "");
			tvMAINS_V.setText(bDiag ? "0V" : "");
			// Sample uptime of 3674562 seconds, which shows as "42d 12h 42m 42s".
			tvTOD.setText(bDiag ? convertTODtoString(3674562) : "");
			
			tvTMEAS.setText(bDiag ? "42°tmeas" : "");
			tvTDELTA.setText(bDiag ? "21°tdelta" : "");
			tvCST.setText(bDiag ? "0°sp" : "");
			tvSLA.setText(bDiag ? "0°sla" : "");
			tvHTA.setText(bDiag ? "0°hta" : "");
			tvLTA.setText(bDiag ? "0°lta" : "");
			
			tvTMU.setSelection(0);
			tvCMS.setSelection(0);
			
			tvHYS.setText(bDiag ? "0°hys" : "");
			tvKP.setText(bDiag ? "0°kp" : "");
			tvKI.setText(bDiag ? "0s ki" : "");
			tvKD.setText(bDiag ? "0s kd" : "");
			tvCT.setText(bDiag ? "0s ct" : "");
			tvRT.setText(bDiag ? "0s rt" : "");
			tvCTO.setText(bDiag ? "0°cto" : "");
			tvTCR.setText(bDiag ? "0°tcr" : "");
			tvCJTCR.setText(bDiag ? "0°cjtcr" : "");
			tvSTT.setText(bDiag ? "0s" : "");
			
			tvCCG.setText(bDiag ? "0%" : "");
			tvTVALID.setText(bDiag ? "💣" : "");
			tvEOT.setText(bDiag ? "0h" : "");
			tvPWRRLY.setText(bDiag ? "0" : "");
			
			tvTCJ1.setText(bDiag ? "0°tcj1" : "");
			tvTCJ2.setText(bDiag ? "0°tcj2" : "");
			
			tvCJDELTA.setText(bDiag? "0°cjdelta" : "");
	  
			tvCFGMAJ.setText(bDiag ? "maj" : "");
			tvCFGMIN.setText(bDiag ? "min" : "");
			tvMAXSLA.setText(bDiag ? "0" : "");
			tvMAXCST.setText(bDiag ? "2420°maxcst" : "");
			
			tvCSTART.setText(bDiag ? "42" : "");
			tvWSTART.setText(bDiag ? "21" : "");
			tvWDR.setText(bDiag ? "🐶" : "");
			
			tvCMD.setSelection(0);
			
			tvTAS.setText(bDiag ? "0°tas" : "");
			tvTADJ2.setText(bDiag ? "0°tadj1" : "");
			tvTADJ1.setText(bDiag ? "0°tadj1" : "");
			tvTADJ2.setText(bDiag ? "0°tadj2" : "");
			tvTC1.setText(bDiag ? "0°tc1" : "");
			tvTC2.setText(bDiag ? "0°tc2" : "");
			
			tvCUS.setText(bDiag ? "🏳️" : "");
			// Sample bit patterns: 32767 >> 11 is 15, shown as "0000 0000 0000 1111 "; >> 7 gives
			// 255 and >> 3 gives 4095, filling the low 8 and 12 bits.
			tvCDS.setText(bDiag ? convertBinaryString16bits(MAX16BIT >> 11) : "");
			tvERRH.setText(bDiag ? convertBinaryString16bits(MAX16BIT >> 7) : "");
			tvERRL.setText(bDiag ? convertBinaryString16bits(MAX16BIT >> 3) : "");

			tvBRDID.setText(bDiag ? "1" : "");
			tvBRDIDCNT.setText(bDiag ? "8" : "");
			tvPRODGEN.setText(bDiag ? "2" : "");
			tvHWVERSION.setText(bDiag ? "0201" : "");
			tvBOOTVERH.setText(bDiag ? "1234" : "");
			tvBOOTVERL.setText(bDiag ? "0855" : "");

			tvEEPROMADDR.setText(bDiag ? "BEEF" : "");
			tvEEPROMDATA.setText(bDiag ? "F0" : "");
			tvSCRATCHADDR.setText(bDiag ? "ABCD" : "");
			tvSCRATCHDATA.setText(bDiag ? "8A" : "");
			tvV5RAILV.setText(bDiag ? "5003" : "");
			tvV5RAILCNT.setText(bDiag ? "0111" : "");
			tvIMEAS.setText(bDiag ? "250" : "");
			tvISENSEV.setText(bDiag ? "3042" : "");
			tvISENSECNT.setText(bDiag ? "0222" : "");
			tvADC1TCCNT.setText(bDiag ? "0333" : "");
			tvADC2TCCNT.setText(bDiag ? "0444" : "");
			tvADC1TSCNT.setText(bDiag ? "0555" : "");
			tvADC2TSCNT.setText(bDiag ? "0666" : "");
			tvJACKETID.setText(bDiag ? "5" : "");
			tvJACKETIDCNT.setText(bDiag ? "153" : "");
			tvZEROCROSS.setText(bDiag ? "1zc" : "");
			tvTRIAC.setText(bDiag ? "1tr" : "");
			tvCTRLRELAY.setText(bDiag ? "1cr" : "");
			tvSAFETYRELAY.setText(bDiag ? "1sr" : "");
			tvPREVRESET.setText(bDiag ? "3" : "");
			tvEXITCODE.setText(bDiag ? "404" : "");
			tvBUFSTATUS.setText(bDiag ? "0buf" : "");
			tvSTACKSTATUS.setText(bDiag ? "0stack" : "");
			tvCONFIGSEL.setText(bDiag ? "0u" : "");
			tvITHRESONHIGH.setText(bDiag ? "3307" : "");
			tvITHRESHONLOW.setText(bDiag ? "357" : "");
			tvITHRESHOFF.setText(bDiag ? "352" : "");
			tvCURRENTMONSUSPEND.setText(bDiag ? "0" : "");
			tvNOOP_LTASLAVE.setText(bDiag ? "0" : "");
			tvLTT.setText(bDiag ? "-10" : "");
			tvSN.setText(bDiag ? "abcdefghijklmnopqrstuvwxyz012345" : "");
			tvCD_MMDD.setText(bDiag ? "0101" : "");
			tvCD_YEAR.setText(bDiag ? "2018" : "");
			tvUSERCRC.setText(bDiag ? "0xABCDEF42" : "");
			tvFACCRC.setText(bDiag ? "0x1234DCBA" : "");
    	}
		else{
		
			// Assigned before the spinners move below, so the device spinner's listener already
			// sees this device when it compares addresses.
			mS49device = device;
				
			// Masking gives the unsigned value that the switch compares, so a read of -1 becomes
			// 65535 and falls through to mode 0.
			int pswwValue = device.getPSWW() & MASK16BIT;
			
			int mode = 0;
			
			// Only three values are recognised: 0 gives mode 0, 291 gives mode 1 and 1353 gives
			// mode 2; any other value leaves mode at 0.
			switch(pswwValue){
				case 0:    mode = 0;break;
				case 291:  mode = 1;break;
				case 1353: mode = 2;break;
			}

			// Does nothing unless the mode differs from the last one applied, so repeated
			// refreshes do not reconfigure the views or log again.
			configureTerminalInputs(mode, readWriteBackground);

			FileLogger.appendLog(true, "Select node addresss: " + nodeSelected);
			
			// check is spinners are already showing the selected node and select it otherwise
			
			int selectedDeviceMDA = 0;
			
		    try {
		    	// The placeholder label does not parse, so while it is selected the address stays
		    	// 0 and any real node counts as a change.
		    	selectedDeviceMDA = Integer.parseInt(tvDevice.getSelectedItem().toString());
			} catch (NumberFormatException e) {
			}
			
			if(selectedDeviceMDA != nodeSelected){

				// The same position is used in both spinners because their lists are parallel. An
				// address missing from the list gives -1, which falls back to the placeholder.
				int pos = ((ArrayAdapter)tvDevice.getAdapter()).getPosition(nodeSelected + "");
				pos = pos < 0 ? 0 : pos;
				tvDevice.setSelection(pos);
				tvTAG.setSelection(pos);
			}

			tvPSWW.setText(safeFormat(tvPSWW, pswwValue));
			tvMOD.setText(safeFormat(tvMOD, device.getMOD()));
			tvFWV_M.setText(safeFormat(tvFWV_M, device.getFWV() & MASK16BIT));
			tvFWV_S.setText(safeFormat(tvFWV_S, device.getFWV_S() & MASK16BIT));
			tvMDA.setText(safeFormat(tvMDA, device.getMDA() & MASK16BIT));
			tvMAINS_V.setText(safeFormat(tvMAINS_V, device.getMAINS_V() & MASK16BIT));
			tvTOD.setText(convertTODtoString(device.getTOD()));

			// Divided by 10 and shown with one decimal, so 215 shows as "21.5°".
			tvTMEAS.setText(safeFormat(tvTMEAS, (float)device.getTMEAS() / 10.0));
			tvTDELTA.setText(safeFormat(tvTDELTA, (float)device.getTDELTA() / 10.0));
			// safeFormat widens an int in a float format, so a CST of 200 shows as "200.0°".
			tvCST.setText(safeFormat(tvCST, device.getCST()));
			tvSLA.setText(safeFormat(tvSLA, device.getSLA()));
			tvHTA.setText(safeFormat(tvHTA, device.getHTA()));
			tvLTA.setText(safeFormat(tvLTA, device.getLTA()));
			
			// A TMU value equals its spinner position, so the read value is used directly as the
			// position.
			if(device.getTMU() != tvTMU.getSelectedItemPosition()){
				tvTMU.setSelection(device.getTMU());
			}

			// Reverses the CMS spinner mapping: 2 goes to position 0 and 3 to position 1, and
			// values below 2 clamp to 0.
			int adj = device.getCMS() - 2;
			adj = Math.max(adj,  0);
						
			if(adj != tvCMS.getSelectedItemPosition()){
				tvCMS.setSelection(adj);
			}
			
			tvHYS.setText(safeFormat(tvHYS, device.getHYS() & MASK16BIT));
			tvKP.setText(safeFormat(tvKP, device.getKP() & MASK16BIT));
			tvKI.setText(safeFormat(tvKI, device.getKI() & MASK16BIT));
			tvKD.setText(safeFormat(tvKD, device.getKD() & MASK16BIT));
			tvCT.setText(safeFormat(tvCT, device.getCT() & MASK16BIT));
			tvRT.setText(safeFormat(tvRT, device.getRT() & MASK16BIT));
			// Left unmasked so negative offsets keep their sign; for example, -5 shows as "-5.0°".
			tvCTO.setText(safeFormat(tvCTO, device.getCTO()));
			tvTCR.setText(safeFormat(tvTCR, device.getTCR() & MASK16BIT));
			tvCJTCR.setText(safeFormat(tvCJTCR, device.getCJTCR() & MASK16BIT));
			tvSTT.setText(safeFormat(tvSTT, device.getSTT() & MASK16BIT));
			
			tvCCG.setText(safeFormat(tvCCG, device.getCCG() & MASK16BIT));
			int tvalid = device.getTVALID() & MASK16BIT;
			// Only a value of exactly 1 shows the check mark; every other value shows the cross.
			String validString = tvalid == 1 ? "✅" : "❌";
			
			tvTVALID.setText(validString);
			
			tvEOT.setText(safeFormat(tvEOT, device.getEOT()));
			
			tvPWRRLY.setText(safeFormat(tvPWRRLY, device.getPWRRLY() & MASK32BIT));

			tvTCJ1.setText(safeFormat(tvTCJ1, device.getTCJ1() & MASK16BIT));
			tvTCJ2.setText(safeFormat(tvTCJ2, device.getTCJ2() & MASK16BIT));
			tvCJDELTA.setText(safeFormat(tvCJDELTA, device.getCJDELTA() & MASK16BIT));
			
			tvCFGMAJ.setText(safeFormat(tvCFGMAJ, device.getCFGMAJ() & MASK16BIT));
			tvCFGMIN.setText(safeFormat(tvCFGMIN, device.getCFGMIN() & MASK16BIT));
			
			tvMAXSLA.setText(safeFormat(tvMAXSLA, device.getMAXSLA() & MASK16BIT));
			tvMAXCST.setText(safeFormat(tvMAXCST, device.getMAXCST() & MASK16BIT));

			tvCSTART.setText(safeFormat(tvCSTART, device.getCSTART() & MASK16BIT));
			tvWSTART.setText(safeFormat(tvWSTART, device.getWSTART() & MASK16BIT));
			tvWDR.setText(safeFormat(tvWDR, device.getWDR() & MASK16BIT));

			// Returns CMD to "Choose" on every refresh; its value of 0 is never written.
			tvCMD.setSelection(0);
			
			tvTAS.setText(safeFormat(tvTAS, device.getTAS()));
			tvTADJ1.setText(safeFormat(tvTADJ1, (float)device.getTADJ1() / 10.0));
			tvTADJ2.setText(safeFormat(tvTADJ2, (float)device.getCurrenttemp() / 10.0));
			tvTC1.setText(safeFormat(tvTC1, device.getTC1() & MASK16BIT));
			tvTC2.setText(safeFormat(tvTC2, device.getTC2() & MASK16BIT));
			
			tvCUS.setText(safeFormat(tvCUS, device.getCUS() & MASK16BIT));
			
			// These three are shown as four groups of four bits instead of through their hex
			// formats.
			tvCDS.setText(convertBinaryString16bits(device.getCDS() & MASK16BIT));
			tvERRH.setText(convertBinaryString16bits(device.getERR1() & MASK16BIT));
			tvERRL.setText(convertBinaryString16bits(device.getERR2() & MASK16BIT));
			
			// Each register is passed alone in its own slot with the other two set to 0, so each
			// background reflects only that register.
			setErrorRegisterBackground(tvCDS,0,0,device.getCDS());
			setErrorRegisterBackground(tvERRH,device.getERR1(),0,0);
			setErrorRegisterBackground(tvERRL,0,device.getERR2(),0);
			
			// CUS takes its colour from its own bit-data lookup, with high/low information turned
			// off.
			ErrorBits.BitData cusBitData = ErrorBits.getCUSBitData(device.getCUS());
			setRegisterBackground(tvCUS, cusBitData, false);

			tvBRDID.setText(safeFormat(tvBRDID, device.getBRDID() & MASK16BIT));
			tvBRDIDCNT.setText(safeFormat(tvBRDIDCNT, device.getBRDIDCNT() & MASK16BIT));
			tvPRODGEN.setText(safeFormat(tvPRODGEN, device.getPRODGEN() & MASK16BIT));
			tvHWVERSION.setText(safeFormat(tvHWVERSION, device.getHWVERSION() & MASK16BIT));
			tvBOOTVERH.setText(safeFormat(tvBOOTVERH, device.getBOOTVERH() & MASK16BIT));
			tvBOOTVERL.setText(safeFormat(tvBOOTVERL, device.getBOOTVERL() & MASK16BIT));
			tvEEPROMADDR.setText(safeFormat(tvEEPROMADDR, device.getEEPROMADDR() & MASK16BIT));
			tvEEPROMDATA.setText(safeFormat(tvEEPROMDATA, device.getEEPROMDATA() & MASK16BIT));
			tvSCRATCHADDR.setText(safeFormat(tvSCRATCHADDR, device.getSCRATCHADDR() & MASK16BIT));
			tvSCRATCHDATA.setText(safeFormat(tvSCRATCHDATA, device.getSCRATCHDATA() & MASK16BIT));
			tvV5RAILV.setText(safeFormat(tvV5RAILV, device.getV5RAILV() & MASK16BIT));
			tvV5RAILCNT.setText(safeFormat(tvV5RAILCNT, device.getV5RAILCNT() & MASK16BIT));
			tvIMEAS.setText(safeFormat(tvIMEAS, device.getIMEAS() & MASK16BIT));
			tvISENSEV.setText(safeFormat(tvISENSEV, device.getISENSEV() & MASK16BIT));
			tvISENSECNT.setText(safeFormat(tvISENSECNT, device.getISENSECNT() & MASK16BIT));
			tvADC1TCCNT.setText(safeFormat(tvADC1TCCNT, device.getADC1TCCNT() & MASK16BIT));
			tvADC2TCCNT.setText(safeFormat(tvADC2TCCNT, device.getADC2TCCNT() & MASK16BIT));
			tvADC1TSCNT.setText(safeFormat(tvADC1TSCNT, device.getADC1TSCNT() & MASK16BIT));
			tvADC2TSCNT.setText(safeFormat(tvADC2TSCNT, device.getADC2TSCNT() & MASK16BIT));
			tvJACKETID.setText(safeFormat(tvJACKETID, device.getJACKETID() & MASK16BIT));
			tvJACKETIDCNT.setText(safeFormat(tvJACKETIDCNT, device.getJACKETIDCNT() & MASK16BIT));
			tvZEROCROSS.setText(safeFormat(tvZEROCROSS, device.getZEROCROSS() & MASK16BIT));
			tvTRIAC.setText(safeFormat(tvTRIAC, device.getTRIAC() & MASK16BIT));
			tvCTRLRELAY.setText(safeFormat(tvCTRLRELAY, device.getCTRLRELAY() & MASK16BIT));
			tvSAFETYRELAY.setText(safeFormat(tvSAFETYRELAY, device.getSAFETYRELAY() & MASK16BIT));
			tvPREVRESET.setText(safeFormat(tvPREVRESET, device.getPREVRESET() & MASK16BIT));
			tvEXITCODE.setText(safeFormat(tvEXITCODE, device.getEXITCODE() & MASK16BIT));
			tvBUFSTATUS.setText(safeFormat(tvBUFSTATUS, device.getBUFSTATUS() & MASK16BIT));
			tvSTACKSTATUS.setText(safeFormat(tvSTACKSTATUS, device.getSTACKSTATUS() & MASK16BIT));
			tvCONFIGSEL.setText(safeFormat(tvCONFIGSEL, device.getCONFIGSEL() & MASK16BIT));
			tvITHRESONHIGH.setText(safeFormat(tvITHRESONHIGH, device.getITHRESHONHIGH() & MASK16BIT));
			tvITHRESHONLOW.setText(safeFormat(tvITHRESHONLOW, device.getITHRESHONLOW() & MASK16BIT));
			tvITHRESHOFF.setText(safeFormat(tvITHRESHOFF, device.getITHRESHOFF() & MASK16BIT));
			tvCURRENTMONSUSPEND.setText(safeFormat(tvCURRENTMONSUSPEND, device.getCURRENTMONSUSPEND() & MASK16BIT));
			tvNOOP_LTASLAVE.setText(safeFormat(tvNOOP_LTASLAVE, device.getNOOP_LTASLAVE() & MASK16BIT));
			tvLTT.setText(safeFormat(tvLTT, device.getLTT() & MASK16BIT));
			// SN uses the "%s" format, so its value goes through toString.
			tvSN.setText(safeFormat(tvSN, device.getSN()));
			tvCD_MMDD.setText(safeFormat(tvCD_MMDD, device.getCONFIG_DATE_MMDD() & MASK16BIT));
			tvCD_YEAR.setText(safeFormat(tvCD_YEAR, device.getCONFIG_DATE_YEAR() & MASK16BIT));
			
			tvUSERCRC.setText(safeFormat(tvUSERCRC, device.getUSERCRC() & MASK32BIT));
			tvFACCRC.setText(safeFormat(tvFACCRC, device.getFACCRC() & MASK32BIT));
		}
	}

	/**
	 * Colours one error register by its most severe entry. The highest-severity errors are checked
	 * first, alerts only when there are none, and the first entry of the chosen list decides; with
	 * neither, the read-only background is used.
	 */
	private void setErrorRegisterBackground(TextView tv,int reg1, int reg2, int cds){
		
		List<ErrorBits.BitData> errData = ErrorBits.getHighestSeverityErrorData(reg1,reg2,cds);
		
		if(errData.size() == 0){
			errData = ErrorBits.getHighestSeverityAlertData(reg1,reg2,cds);
		}
		
		ErrorBits.BitData bd = null;
		
		if(errData.size() > 0){
			bd = errData.get(0);
		}
		
		setRegisterBackground(tv, bd, false);
	}
	
	/**
	 * Starts from the read-only background and lets the bit data substitute its diagnostic
	 * drawable name, which is then resolved by name in this package.
	 */
	private void setRegisterBackground(TextView tv, ErrorBits.BitData bd, boolean useHighLowInfo){
		String drawable = readOnlyBackground;
		if(bd != null){
			drawable = bd.getDiagnosticDrawable(drawable, useHighLowInfo);
		}
		
		Drawable draw = mView.getResources().getDrawable(mView.getResources().getIdentifier(drawable,
			      "drawable", getActivity().getPackageName()), null);

		tv.setBackground(draw);
	}
	
    /**
     * Formats a value with the view's stored format, choosing the conversion from the letters it
     * contains: 's' first, then 'd' or 'x', then 'f'. Doubles are narrowed to float, floats in
     * integer formats are truncated by intValue, and integers in float formats are widened. So 25
     * with "%d%%" gives "25%", and 255 with "0x%x" gives "0xff". For integer and float formats the
     * value must be an Integer, Float or Double, and only UnknownFormatConversionException falls
     * back to toString.
     */
    private String safeFormat(TextView view, Object value){

		String format = registerFormatMap.get(view);
		
		// A letter counts only past the first character; every format used here starts with '%' or
		// '0', so the check finds its conversion letter.
		boolean bfloat = format.indexOf('f') > 0;
		boolean bstr   = format.indexOf('s') > 0;
		boolean bint   = format.indexOf('d') > 0 || format.indexOf('x') > 0;
		
		if(value instanceof Double){
			value = ((Double)value).floatValue();
		}

		if(bstr) 
			return String.format(format, value.toString());
		
		if(bint){
			// A float is truncated, so 21.9 in an integer format becomes 21.
			int v = value instanceof Integer ? ((Integer)value).intValue() : ((Float)value).intValue();
			try {
				return String.format(format, v);
			} catch (UnknownFormatConversionException ex) {
				FileLogger.appendLog(false, "safeFormat: " + ex.getMessage());
				return value.toString();
			}
		}
		
		if(bfloat){
			
			float v = value instanceof Float ? ((Float)value).floatValue() : ((Integer)value).floatValue();
			
			try {
				return String.format(format, v);
			} catch (UnknownFormatConversionException ex) {
				FileLogger.appendLog(false, "safeFormat: " + ex.getMessage());
				return value.toString();
			}
		}
		
		// Reached when the format contains none of the letters tested above.
		return value.toString();
    }
    
    
    /**
     * Writes the low 16 bits as binary, most significant first, in four space-separated groups of
     * four. Each step tests bit 15 and then shifts left, so higher bits are ignored; 240 gives
     * "0000 0000 1111 0000 ", trailing space included.
     */
    private String convertBinaryString16bits(int inputValue){

    	// Input is a 16 bit number.  Move bits one at a time from most significant to least significant
    	
    	StringBuilder outputString = new StringBuilder(8 * 2 + 4);
    	// The builder above is local and shadows the log field of the same name, so nothing here
    	// touches the log.
    	int tempValue = inputValue;

    	for(int i=1; i<=4; i++){
    		for(int j=1; j<=4; j++){
    			if((tempValue & 32768) == 0){
    				outputString.append("0");
    			} else{
    				outputString.append("1");
    			}
    			tempValue = tempValue << 1;
    		}
    		outputString.append(" ");
    	}

    	return outputString.toString();
    }

    /**
     * Sends one value to address 0 for the named register after an inclusive range check.
     * A value that is no decimal integer is refused with a toast, and a rejected value shows, for
     * example, "Invalid CST value(0 < 1500 < 1000)".
     */
    public void broadcastSend(String registerString, String valueString){
    	
    	Integer tint;
    	try {
    		tint = Integer.parseInt(valueString);
    	} catch (NumberFormatException e) {
    		Toast.makeText(this.getContext(), "The value '" + valueString + "' must be a number", Toast.LENGTH_LONG).show();
    		return;
    	}
    	// These defaults stay in place only for a name without its own branch; every entry of the
    	// broadcast spinner after the placeholder has one.
    	int register = -1;
    	int min = MIN16BIT, max = MAX16BIT;
    	
    	
    	// choose register value and min/max based on the register name
    	
    	if(registerString.equals(CSTString)){
    		register = S49device.REGISTER_CST;
    		min = CST_MINIMUM;
    		max = CST_MAXIMUM;
    		
    	} else if(registerString.equals(PSWWString)){
    		register = S49device.REGISTER_PSWW;
    		min = PSWW_MINIMUM;
    		max = PSWW_MAXIMUM;
    		
    	} else if(registerString.equals(SLAString)){
    		register = S49device.REGISTER_SLA;
    		min = SLA_MINIMUM;
    		max = SLA_MAXIMUM;
    		
    	} else if(registerString.equals(HTAString)){
    		register = S49device.REGISTER_HTA;
    		min = HTA_MINIMUM;
    		max = HTA_MAXIMUM;
    		
    	} else if(registerString.equals(LTAString)){
    		register = S49device.REGISTER_LTA;
    		min = LTA_MINIMUM;
    		max = LTA_MAXIMUM;
    		
    	} else if(registerString.equals(CTOString)){
    		register = S49device.REGISTER_CTO;
    		min = CTO_MINIMUM;
    		max = CTO_MAXIMUM;
    		
    	} else if(registerString.equals(TCRString)){
    		register = S49device.REGISTER_TCR;
    		min = TCR_MINIMUM;
    		max = TCR_MAXIMUM;
    		
    	} else if(registerString.equals(HYSString)){
    		register = S49device.REGISTER_HYS;
    		min = HYS_MINIMUM;
    		max = HYS_MAXIMUM;
    		
    	} else if(registerString.equals(STTString)){
    		register = S49device.REGISTER_STT;
    		min = STT_MINIMUM;
    		max = STT_MAXIMUM;
    		
    	} else if(registerString.equals(CMDString)){
    		register = S49device.REGISTER_CMD;
    		min = CMD_MINIMUM;
    		max = CMD_MAXIMUM;
    		
    	} else if(registerString.equals(CCGString)){
    		register = S49device.REGISTER_CCG;
    		min = CCG_MINIMUM;
    		max = CCG_MAXIMUM;
    		
    	}
		
		// Inclusive at both ends, so HTA accepts 5 and 99 but refuses 4.
		if((tint < min) || (tint > max)){
			String errorString = String.format("Invalid %s value(%d < %d < %d)", registerString, min, tint, max );
			Toast.makeText(this.getContext(), errorString, Toast.LENGTH_LONG).show();
			
			
		} else {
	    	// The log shows the text as typed while the device receives the parsed number
	    	// re-rendered, so "007" is logged as "007" and sent as "7".
	    	writeOutputText("Broadcast to register: " + register + " (" + registerString + ")  value: " + valueString);
			// Address 0 is the broadcast target.
			mOnUpdateS49FieldCallBack.onUpdateS49Field(0, register, tint.toString());
		}
    }
    
    /**
     * Shows the three counters as plain decimal numbers.
     */
    public void updateStat(int sent, int received, int retry){

    	tvSentStat.setText(String.format("%d",sent));
    	tvReceivedStat.setText(String.format("%d",received));
    	tvRetryStat.setText(String.format("%d",retry));
    }
    
    /**
     * Upper-case hex digits, indexed by a nibble value.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Renders the low byte of each char as two upper-case hex digits followed by a space, then
     * ends with a newline. "AB" gives "41 42 \n", and a char above 0xFF keeps only its low byte.
     */
    public static String bytesToHex(String inputString) {
    	
    	char[] bytes = inputString.toCharArray();
        // Three output chars for each input char: two digits and a space.
        char[] hexChars = new char[bytes.length * 3];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        String returnString = new String(hexChars);
        returnString += "\n";
        return returnString;
    }
    
    /**
     * Splits a count of seconds into days, hours, minutes and seconds. 3674562 gives 42 days, 12
     * hours, 42 minutes and 42 seconds, shown as "42d 12h 42m 42s"; 3600 shows as "1h 0m 0s".
     */
    public String convertTODtoString(int n){
    	// Successive division takes off days of 86400 seconds, then hours of 3600 and minutes of
    	// 60, and the remainder is seconds.
    	int day = n / (24 * 3600); 
        n = n % (24 * 3600); 
        int hour = n / 3600; 
  
        n %= 3600; 
        int minutes = n / 60 ; 
  
        n %= 60; 
        int seconds = n; 
        
        String rtn = seconds + "s";
        
        // A unit appears once it or any larger unit is nonzero, so 59 gives "59s" and 86400 gives
        // "1d 0h 0m 0s".
        if(minutes > 0 || hour > 0 || day > 0){
        	rtn = minutes + "m " + rtn;
        	
        	if(hour > 0 || day > 0){
            	rtn = hour + "h " + rtn;
            	
            	if(day > 0){
                	rtn = day + "d " + rtn;
                }
            }
        }
        
        return rtn;
    }
    
    /**
     * The callback fields are filled in onAttach from the host activity.
     */
    OnEditFieldNeedPauseListener mOnEditFieldNeedPauseCallBack;
    /**
     * Called with true when an editable field gains focus and with false when it loses it, so the
     * host knows when editing starts and ends.
     */
    public interface OnEditFieldNeedPauseListener {
        public void onEditFieldNeedPause(boolean onFocus);
    }
    
    OnUpdateS49FieldListener mOnUpdateS49FieldCallBack;
    /**
     * Requests a register write. mda 0 is used for broadcasts, and value is the decimal text of
     * the number or, for fields without bounds, the raw text.
     */
    public interface OnUpdateS49FieldListener {
        public void onUpdateS49Field(int mda, int register, String value);
    }
    
    OnDeviceSelectedListener mOnDeviceSelectedCallBack;
    /**
     * Reported after the device spinner selects a new address and PSWW 291 has been sent to it.
     */
    public interface OnDeviceSelectedListener {
        public void onDeviceSelected(int address);
    }
    
    OnResetStatListener mOnResetStatCallBack;
    /**
     * Forwarded from the reset button beside the counters.
     */
    public interface OnResetStatListener {
        public void onResetStat();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // Each interface is checked in turn and the first missing one throws, so the host activity
        // must implement all four before this fragment can attach.
        if ( context instanceof OnEditFieldNeedPauseListener ){
        	mOnEditFieldNeedPauseCallBack = (OnEditFieldNeedPauseListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEditFieldNeedPauseListener");
        }
        
        if ( context instanceof OnUpdateS49FieldListener ){
        	mOnUpdateS49FieldCallBack = (OnUpdateS49FieldListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnUpdateS49FieldListener");
        }
        
        if ( context instanceof OnDeviceSelectedListener ){
        	mOnDeviceSelectedCallBack = (OnDeviceSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDeviceSelectedListener");
        }
        
        if ( context instanceof OnResetStatListener ){
        	mOnResetStatCallBack = (OnResetStatListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnResetStatListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The log buffer outlives the view, so its text is put back each time the fragment
        // resumes.
        tvOutputText.setText(outputString.toString());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.fragment_terminal, container, false);

		// Core controls

		tvBroadcastValue = (TextView) mView.findViewById(R.id.broadcast_value);
		tvBroadcastSend  = (TextView) mView.findViewById(R.id.broadcast_send);
		tvOutputText     = (TextView) mView.findViewById(R.id.output_text);
		
		tvLockedMessage = (TextView) mView.findViewById(R.id.terminal_locked);
		// The terminal starts out locked; the unlock text is checked in the focus listener set
		// further down.
		tvLockedMessage.setText(getResources().getString(R.string.locked_text));
		locked = true;

		// Spinners and text views
		
		tvBroadcastRegister = (Spinner) mView.findViewById(R.id.broadcast_reg_value);
		tvDevice = (Spinner) mView.findViewById(R.id.register_modbusaddress);
		
		tvPSWW = (TextView) mView.findViewById(R.id.PSWW_reg_value);
		tvMOD = (TextView) mView.findViewById(R.id.MOD_reg_value);
		
		tvTAG = (Spinner) mView.findViewById(R.id.reg_usertag_value);
		
		tvFWV_M = (TextView) mView.findViewById(R.id.FWV_reg_value);
		tvFWV_S = (TextView) mView.findViewById(R.id.FWV_S_reg_value);
		
		tvMDA = (TextView) mView.findViewById(R.id.MDA_reg_value);
		tvMAINS_V = (TextView) mView.findViewById(R.id.VOL_reg_value);
		
		tvTMEAS = (TextView) mView.findViewById(R.id.TMEAS_reg_value);
		tvTDELTA = (TextView) mView.findViewById(R.id.TDELTA_reg_value);
		tvCST = (TextView) mView.findViewById(R.id.CST_reg_value);
		tvSLA = (TextView) mView.findViewById(R.id.SLA_reg_value);
		tvHTA = (TextView) mView.findViewById(R.id.HTA_reg_value);
		
		tvTMU = (Spinner) mView.findViewById(R.id.TMU_reg_value);
		tvCMS = (Spinner) mView.findViewById(R.id.CMS_reg_value);
		
		tvHYS = (TextView) mView.findViewById(R.id.HYS_reg_value);
		tvKP = (TextView) mView.findViewById(R.id.KP_reg_value);
		tvKI = (TextView) mView.findViewById(R.id.KI_reg_value);
		tvKD = (TextView) mView.findViewById(R.id.KD_reg_value);
		tvCT = (TextView) mView.findViewById(R.id.CT_reg_value);
		tvRT = (TextView) mView.findViewById(R.id.RT_reg_value);
		tvCTO = (TextView) mView.findViewById(R.id.CTO_reg_value);
		tvTCR = (TextView) mView.findViewById(R.id.TCR_reg_value);
		tvCJTCR = (TextView) mView.findViewById(R.id.CJTCR_reg_value);
		tvSTT = (TextView) mView.findViewById(R.id.STT_reg_value);
		
		tvCCG = (TextView) mView.findViewById(R.id.CCG_reg_value);
		
		tvTVALID = (TextView) mView.findViewById(R.id.TVALID_reg_value);
		tvEOT = (TextView) mView.findViewById(R.id.EOT_reg_value);
		tvPWRRLY = (TextView) mView.findViewById(R.id.PWRRLY_reg_value);
		
		tvTCJ1 = (TextView) mView.findViewById(R.id.TCJ1_reg_value);
		tvTCJ2 = (TextView) mView.findViewById(R.id.TCJ2_reg_value);
		tvCJDELTA = (TextView) mView.findViewById(R.id.CJDELTA_reg_value);
		
		tvCFGMAJ = (TextView) mView.findViewById(R.id.CFGMAJ_reg_value);
		tvCFGMIN = (TextView) mView.findViewById(R.id.CFGMIN_reg_value);
		
		tvMAXSLA = (TextView) mView.findViewById(R.id.MAXSLA_reg_value);
		tvMAXCST = (TextView) mView.findViewById(R.id.MAXCST_reg_value);
		tvCSTART = (TextView) mView.findViewById(R.id.CSTART_reg_value);
		tvWSTART = (TextView) mView.findViewById(R.id.WSTART_reg_value);
		tvWDR = (TextView) mView.findViewById(R.id.WDR_reg_value);
		
		tvCMD = (Spinner) mView.findViewById(R.id.CMD_reg_value);

		tvTAS = (TextView) mView.findViewById(R.id.TAS_reg_value);
		tvTADJ1 = (TextView) mView.findViewById(R.id.TADJ1_reg_value);
		tvTADJ2 = (TextView) mView.findViewById(R.id.TADJ2_reg_value);
		tvTC1 = (TextView) mView.findViewById(R.id.TC1_reg_value);
		tvTC2 = (TextView) mView.findViewById(R.id.TC2_reg_value);
		
		tvCUS = (TextView) mView.findViewById(R.id.CUS_reg_value);
		tvCDS = (TextView) mView.findViewById(R.id.CDS_reg_value);
		tvERRH = (TextView) mView.findViewById(R.id.ERRH_reg_value);
		tvERRL = (TextView) mView.findViewById(R.id.ERRL_reg_value);
		
		tvLTA = (TextView) mView.findViewById(R.id.LTA_reg_value);
		tvTOD = (TextView) mView.findViewById(R.id.TOD_reg_value);
		
		tvBRDID = (TextView) mView.findViewById(R.id.BRD_ID_reg_value);
		tvBRDIDCNT  = (TextView) mView.findViewById(R.id.BRD_ID_CNT_reg_value);
		tvPRODGEN   = (TextView) mView.findViewById(R.id.PROD_GEN_reg_value);
		tvHWVERSION = (TextView) mView.findViewById(R.id.HW_VERSION_reg_value);
		tvBOOTVERH  = (TextView) mView.findViewById(R.id.BOOT_VERH_reg_value);
		tvBOOTVERL  = (TextView) mView.findViewById(R.id.BOOT_VERL_reg_value);
		tvEEPROMADDR  = (TextView) mView.findViewById(R.id.EEPROM_ADDR_reg_value);
		tvEEPROMDATA  = (TextView) mView.findViewById(R.id.EEPROM_DATA_reg_value);
		tvSCRATCHADDR = (TextView) mView.findViewById(R.id.SCRATCH_ADDR_reg_value);
		tvSCRATCHDATA = (TextView) mView.findViewById(R.id.SCRATCH_DATA_reg_value);
		tvV5RAILV   = (TextView) mView.findViewById(R.id.V5_RAIL_V_reg_value);
		tvV5RAILCNT = (TextView) mView.findViewById(R.id.V5_RAIL_CNT_reg_value);
		tvIMEAS     = (TextView) mView.findViewById(R.id.IMEAS_reg_value);
		tvISENSEV   = (TextView) mView.findViewById(R.id.I_SENSE_V_reg_value);
		tvISENSECNT = (TextView) mView.findViewById(R.id.I_SENSE_CNT_reg_value);
		tvADC1TCCNT = (TextView) mView.findViewById(R.id.ADC1_TC_CNT_reg_value);
		tvADC2TCCNT = (TextView) mView.findViewById(R.id.ADC2_TC_CNT_reg_value);
		tvADC1TSCNT = (TextView) mView.findViewById(R.id.ADC1_TS_CNT_reg_value);
		tvADC2TSCNT = (TextView) mView.findViewById(R.id.ADC2_TS_CNT_reg_value);
		tvJACKETID  = (TextView) mView.findViewById(R.id.JACKET_ID_reg_value);
		tvJACKETIDCNT = (TextView) mView.findViewById(R.id.JACKET_ID_CNT_reg_value);
		tvZEROCROSS   = (TextView) mView.findViewById(R.id.ZERO_CROSS_reg_value);
		tvTRIAC       = (TextView) mView.findViewById(R.id.TRIAC_reg_value);
		tvCTRLRELAY   = (TextView) mView.findViewById(R.id.CTRL_RELAY_reg_value);
		tvSAFETYRELAY = (TextView) mView.findViewById(R.id.SAFETY_RELAY_reg_value);
		tvPREVRESET   = (TextView) mView.findViewById(R.id.PREV_RESET_reg_value);
		tvEXITCODE    = (TextView) mView.findViewById(R.id.EXIT_CODE_reg_value);
		tvBUFSTATUS   = (TextView) mView.findViewById(R.id.BUF_STATUS_reg_value);
		tvSTACKSTATUS = (TextView) mView.findViewById(R.id.STACK_STATUS_reg_value);
		tvCONFIGSEL   = (TextView) mView.findViewById(R.id.CONFIG_SEL_reg_value);
		tvITHRESONHIGH = (TextView) mView.findViewById(R.id.ITHRESHONHIGH_reg_value);
		tvITHRESHONLOW = (TextView) mView.findViewById(R.id.ITHRESHONLOW_reg_value);
		tvITHRESHOFF   = (TextView) mView.findViewById(R.id.ITHRESHOFF_reg_value);
		tvCURRENTMONSUSPEND = (TextView) mView.findViewById(R.id.CURRENTMONSUSPEND_reg_value);
		tvNOOP_LTASLAVE     = (TextView) mView.findViewById(R.id.NOOP_LTASLAVE_reg_value);
		tvLTT               = (TextView) mView.findViewById(R.id.LTT_reg_value);
		tvSN                = (TextView) mView.findViewById(R.id.SN_reg_value);
		tvCD_MMDD   = (TextView) mView.findViewById(R.id.CONFIG_DATE_MMDD_reg_value);
		tvCD_YEAR   = (TextView) mView.findViewById(R.id.CONFIG_DATE_YEAR_reg_value);
		tvUSERCRC   = (TextView) mView.findViewById(R.id.USERCRC_reg_value);
		tvFACCRC    = (TextView) mView.findViewById(R.id.FACCRC_reg_value);
		
		// Stats
		
		tvSentStat     = (TextView) mView.findViewById(R.id.sent_stat_value);
		tvReceivedStat = (TextView) mView.findViewById(R.id.received_stat_value);
		tvRetryStat    = (TextView) mView.findViewById(R.id.retry_stat_value);
		tvResetStat    = (TextView) mView.findViewById(R.id.reset_stat);
		
		// ScrollView
		
		vgRegisterScrollArea = (ViewGroup) mView.findViewById(R.id.registerScrollArea);
		vgDebugArea = (ViewGroup) mView.findViewById(R.id.debug_area);
		
		// The sizing helpers need these metrics, so they are set before scrollSizeGrow runs below.
		metrics = getResources().getDisplayMetrics();
		
    	// Make Advanced Access ScrollView as big as parent.
    	
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	// The root fills its parent and is aligned to the bottom and to the right of the
    	// framesystemstatus view; these rules take effect only inside a RelativeLayout.
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
    	layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.framesystemstatus);
    	mView.setLayoutParams(layoutParams);


    	// Sets the starting layout: the log is visible at normal height and the register area has
    	// the large height.
    	scrollSizeGrow();
		
        // The broadcast register choice is read only when Send is pressed, so selecting an item
        // does nothing here.
        tvBroadcastRegister.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
        });
        
        ArrayAdapter<String> adapterBroadcast = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, broadcastRegisterOptions);
        adapterBroadcast.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tvBroadcastRegister.setAdapter(adapterBroadcast);
        
    	tvDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    		// Set while the handler runs, so a nested call through the linked tag spinner is
    		// ignored instead of recursing.
    		private boolean noReentry = false;
    		
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			if(noReentry == false){

    				noReentry = true;
    				  				
    				// Keeps the tag spinner on the same index; its own listener then sets this
    				// spinner to the position it already holds.
    				tvTAG.setSelection(position);
					
					// get selection from the device dropdown

    				try{
					    // With the placeholder selected, the label does not parse, and the catch
					    // below sends nothing.
					    int mda = Integer.valueOf(tvDevice.getSelectedItem().toString());
    					
					    // Writes 291 to register 0 of the chosen device before reporting the
					    // selection. 291 is the PSWW value that updateRegisters maps to edit mode
					    // 1. When updateRegisters moved the spinner to the device it already
					    // shows, nothing is written.
					    if (mS49device == null || mda != mS49device.getMDA()) {
					        mOnUpdateS49FieldCallBack.onUpdateS49Field(mda, S49device.REGISTER_PSWW, "291");
					        mOnDeviceSelectedCallBack.onDeviceSelected(mda);
					    }
    				} catch (NumberFormatException e) {
    				}
	    				
    				noReentry = false;
    			}
    		}
    		
    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		    // Do nothing.
    		}
    	});
    	
    	//Setup the different data boxes and spinners on the screen
   
    	String strfmt     = "%s";
    	// Formats drive both display and parsing. "0x%x" fields are parsed in base 16 and all
    	// others in base 10, while float formats change only the display, so a "%3.1f°" field
    	// takes a whole number such as 200 and shows "200.0°".
    	String intfmt     = "%d";
    	String hexfmt     = "0x%x";
    	String fltfmt     = "%3.1f";
    	String temfmt     = "%3.1f°";
    	String pctfmt     = "%d%%";
    	
    	// The arguments are name, view, register number, bounds, edit mode and format. Edit mode 0
    	// is writable in every mode, 1 in modes 1 and 2, 2 only in mode 2, and -1 never; PSWW has
    	// mode 0, so it can always be typed.
    	configureRegisterView(PSWWString, tvPSWW, 0, MIN16BIT, MAX16BIT, 0, hexfmt);
    	// MOD has null bounds, so an edit is sent as raw text without parsing.
    	configureRegisterView(MODString, tvMOD, 1, null, null, 2, strfmt);

    	// Selecting a tag moves the device spinner to the same position, and the device spinner's
    	// listener then handles the device change.
    	tvTAG.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			tvDevice.setSelection(position);
    		}
    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		    // Do nothing.
    		}
    	});
    	
    	// The tag spinner is enabled and registered by hand with edit mode 0 instead of through
    	// configureRegisterView, so it has no format and no write listener of its own.
    	enableDisableView(true, tvTAG);
    	registerViewMap.put(tvTAG, 0);
    	
    	configureRegisterView(FWVMString, tvFWV_M, 14, MIN16BIT, MAX16BIT, -1, hexfmt);
    	configureRegisterView(FWVSString, tvFWV_S, 15, MIN16BIT, MAX16BIT, -1, hexfmt);
    	
    	configureRegisterView(MDAString, tvMDA, 16, MDA_MINIMUM, MDA_MAXIMUM, 1, intfmt);
    	configureRegisterView(MAINSVString, tvMAINS_V, 17, MIN16BIT, MAX16BIT, -1, intfmt);
    	configureRegisterView("TOD", tvTOD, 18, MIN16BIT, MAX16BIT, -1, intfmt);
    	
    	configureRegisterView(TMEASString, tvTMEAS, 20, MIN16BIT, MAX16BIT, -1, temfmt);
    	configureRegisterView(TDELTAString, tvTDELTA, 21, MIN16BIT, MAX16BIT, -1, temfmt);
    	configureRegisterView(CSTString, tvCST, 22, CST_MINIMUM, CST_MAXIMUM, 0, temfmt);
    	configureRegisterView(SLAString, tvSLA, 23, SLA_MINIMUM, SLA_MAXIMUM, 1, temfmt);
    	configureRegisterView(HTAString, tvHTA, 24, HTA_MINIMUM, HTA_MAXIMUM, 0, temfmt);
    	configureRegisterView(LTAString, tvLTA, 25, LTA_MINIMUM, LTA_MAXIMUM, 0, temfmt);
    	
    	// TMU shows the degree signs and writes 0 or 1; it is editable in mode 2.
    	configureRegisterView(TMUString, tvTMU, 26, temperatureOptions, new int[]{0,1}, 2, intfmt);
    	// CMS has edit mode -1, so it only displays the mode.
    	configureRegisterView(CMSString, tvCMS, 27, CMSOptions, new int[]{CMS_HYST_OPTION, CMS_PID_OPTION}, -1, intfmt);
    	
    	configureRegisterView(HYSString, tvHYS, 28, HYS_MINIMUM, HYS_MAXIMUM, 1, intfmt);
    	configureRegisterView(KPString, tvKP, 29, KP_MINIMUM, KP_MAXIMUM, 2, intfmt);
    	configureRegisterView(KIString, tvKI, 30, KI_MINIMUM, KI_MAXIMUM, 2, intfmt);
    	configureRegisterView(KDString, tvKD, 31, KD_MINIMUM, KD_MAXIMUM, 2, intfmt);
    	configureRegisterView(CTString, tvCT, 32, CT_MINIMUM, CT_MAXIMUM, 2, intfmt);
    	configureRegisterView(RTString, tvRT, 33, RT_MINIMUM, RT_MAXIMUM, 2, intfmt);
    	configureRegisterView(CTOString, tvCTO, 34, CTO_MINIMUM, CTO_MAXIMUM, 2, temfmt);
    	configureRegisterView(TCRString, tvTCR, 35, TCR_MINIMUM, TCR_MAXIMUM, 2, temfmt);
    	configureRegisterView(CJTCRString, tvCJTCR, 36, CJTCR_MINIMUM, CJTCR_MAXIMUM, 2, temfmt);
    	
    	configureRegisterView(STTString, tvSTT, 37, STT_MINIMUM, STT_MAXIMUM, 1, intfmt);
    	configureRegisterView(CCGString, tvCCG, 38, CCG_MINIMUM, CCG_MAXIMUM, 2, pctfmt);
    	
    	configureRegisterView(TVALIDString, tvTVALID, 39, MIN16BIT, MAX16BIT, -1, intfmt);
    	configureRegisterView(EOTString, tvEOT, 40, RSN_MINIMUM, RSN_MAXIMUM, -1, fltfmt);
    	configureRegisterView(PWRRLYString, tvPWRRLY, 42, RSN_MINIMUM, RSN_MAXIMUM, -1, intfmt);
    	
    	configureRegisterView(TCJ1String, tvTCJ1, 44, MIN16BIT, MAX16BIT, -1, temfmt);
    	configureRegisterView(TCJ2String, tvTCJ2, 45, MIN16BIT, MAX16BIT, -1, temfmt);
    	configureRegisterView(CJDELTAString, tvCJDELTA, 46, MIN16BIT, MAX16BIT, -1, temfmt);
    	
    	configureRegisterView(CFGMAJString, tvCFGMAJ, 47, MIN16BIT, MAX16BIT, -1, hexfmt);
    	configureRegisterView(CFGMINString, tvCFGMIN, 48, MIN16BIT, MAX16BIT, -1, hexfmt);
    	
    	configureRegisterView(MAXSLAString, tvMAXSLA, 49, MIN16BIT, MAX16BIT, 2, temfmt);
    	configureRegisterView(MAXCSTString, tvMAXCST, 50, MIN16BIT, MAX16BIT, 2, temfmt);
    	configureRegisterView(CSTARTString, tvCSTART, 51, MIN16BIT, MAX16BIT, -1, intfmt);
    	configureRegisterView(WSTARTString, tvWSTART, 52, MIN16BIT, MAX16BIT, -1, intfmt);
    	configureRegisterView(WDRString, tvWDR, 53, MIN16BIT, MAX16BIT, -1, intfmt);

		String[] cmds = new String[]{"Choose", "2 - Enter Standby", "3 - Reset", "4 - Ping", 
				"9 - Clear errors",
				"10 - Restore config defaults", 
				"11 - Restore operational defaults", 
				"12 - Exit Standby",
    			"100 - Clear network address", 
				"101 - Cancel ping", 
				"450 - LED 1 Red ON", 
				"451 - LED 1 Green ON", 
				"452 - LED 1 Blue ON", 
				"453 - LED 1 Yellow ON", 
				"454 - LED 1 Violet ON",
				"455 - LED 1 OFF", 
				"460 - LED 2 Red ON", 
				"461 - LED 2 Green ON", 
				"462 - LED 2 Blue ON", 
				"463 - LED 2 Yellow ON", 
				"464 - LED 2 Violet ON",
				"465 - LED 2 OFF", 
				"500 - Halt SW watchdog strobe", 
				"501 - Halt HW watchdog strobe", 
				"502 - Induce EEPROM IO error",
				"600 - Enter firmware download mode",
				"700 - Enter ROM bootloader mode", 
				"1001 - Erase EEPROM", 
				"2000 - Enter debug mode"};
		
		// Labels and values are parallel arrays of 29 entries each, and each label starts with its
		// value; add a new command to both at the same index.
		int[] cmdv = new int[]{0, 2, 3, 4, 9, 10, 11, 12, 100, 101, 450, 451, 452, 453, 454, 455, 460, 461, 462, 463, 464, 465, 500, 501, 502, 600, 700, 1001, 2000};

		// CMD is writable in every mode, and choosing an entry writes its value at once.
		configureRegisterView(CMDString, tvCMD, 54, cmds, cmdv, 0, intfmt);

		configureRegisterView(TASString, tvTAS, 55, MIN16BIT, MAX16BIT, -1, temfmt);
		configureRegisterView(TADJ1String, tvTADJ1, 56, MIN16BIT, MAX16BIT, -1, temfmt);
		configureRegisterView(TADJ2String, tvTADJ2, 57, MIN16BIT, MAX16BIT, -1, temfmt);
		configureRegisterView(TC1String, tvTC1, 58, MIN16BIT, MAX16BIT, -1, temfmt);
		configureRegisterView(TC2String, tvTC2, 59, MIN16BIT, MAX16BIT, -1, temfmt);

		configureRegisterView(CUSString, tvCUS, 60, MIN16BIT, MAX16BIT, -1, hexfmt);
		configureRegisterView(CDSString, tvCDS, 61, MIN16BIT, MAX16BIT, -1, hexfmt);
		configureRegisterView(ERRHString, tvERRH, 62, MIN16BIT, MAX16BIT, -1, hexfmt);
		configureRegisterView(ERRLString, tvERRL, 63, MIN16BIT, MAX16BIT, -1, hexfmt);

		configureRegisterView(BRDIDString, tvBRDID, 116, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(BRDIDCNTString, tvBRDIDCNT, 117, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(PRODGENString, tvPRODGEN, 118, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(HWVERSIONString, tvHWVERSION, 119, MIN16BIT, MAX16BIT, 2, hexfmt);
		configureRegisterView(BOOTVERHString, tvBOOTVERH, 120, MIN16BIT, MAX16BIT, -1, hexfmt);
		configureRegisterView(BOOTVERLString, tvBOOTVERL, 121, MIN16BIT, MAX16BIT, -1, hexfmt);
		configureRegisterView(EEPROMADDRString, tvEEPROMADDR, 122, MIN16BIT, MAX16BIT, 2, hexfmt);
		configureRegisterView(EEPROMDATAString, tvEEPROMDATA, 123, MIN16BIT, MAX16BIT, 2, hexfmt);
		configureRegisterView(SCRATCHADDRString, tvSCRATCHADDR, 124, MIN16BIT, MAX16BIT, 2, hexfmt);
		configureRegisterView(SCRATCHDATAString, tvSCRATCHDATA, 125, MIN16BIT, MAX16BIT, 2, hexfmt);
		configureRegisterView(V5RAILVString, tvV5RAILV, 126, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(V5RAILCNTString, tvV5RAILCNT, 127, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(IMEASString, tvIMEAS, 128, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(ISENSEVString, tvISENSEV, 129, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(ISENSECNTString, tvISENSECNT, 130, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(ADC1TCCNTString, tvADC1TCCNT, 131, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(ADC2TCCNTString, tvADC2TCCNT, 132, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(ADC1TSCNTString, tvADC1TSCNT, 133, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(ADC2TSCNTString, tvADC2TSCNT, 134, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(JACKETIDString, tvJACKETID, 135, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(JACKETIDCNTString, tvJACKETIDCNT, 136, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(ZEROCROSSString, tvZEROCROSS, 137, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(TRIACString, tvTRIAC, 138, MIN16BIT, MAX16BIT, 2, intfmt);
		configureRegisterView(CTRLRELAYString, tvCTRLRELAY, 139, MIN16BIT, MAX16BIT, 2, intfmt);
		configureRegisterView(SAFETYRELAYString, tvSAFETYRELAY, 140, MIN16BIT, MAX16BIT, 2, intfmt);
		configureRegisterView(PREVRESETString, tvPREVRESET, 141, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(EXITCODEString, tvEXITCODE, 142, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(BUFSTATUSString, tvBUFSTATUS, 143, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(STACKSTATUSString, tvSTACKSTATUS, 144, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(CONFIGSELString, tvCONFIGSEL, 145, CONFIGSEL_MINIMUM, CONFIGSEL_MAXIMUM, 2, intfmt);
		configureRegisterView(ITHRESHONHIGHString, tvITHRESONHIGH, 146, MIN16BIT, MAX16BIT, 2, intfmt);
		configureRegisterView(ITHRESHONLOWString, tvITHRESHONLOW, 147, MIN16BIT, MAX16BIT, 2, intfmt);
		configureRegisterView(ITHRESHOFFString, tvITHRESHOFF, 148, MIN16BIT, MAX16BIT, 2, intfmt);
		configureRegisterView(CURRENTMONSUSPENDString, tvCURRENTMONSUSPEND, 149, CURRENTMONSUSPEND_MINIMUM, CURRENTMONSUSPEND_MAXIMUM, -1, intfmt);
		configureRegisterView(NOOP_LTASLAVEString, tvNOOP_LTASLAVE, 150, MIN16BIT, MAX16BIT, -1, intfmt);
		configureRegisterView(LTTString, tvLTT, 151, MIN16BIT, MAX16BIT, -1, intfmt);
		// SN has null bounds, so its text is sent as typed.
		configureRegisterView(SNString, tvSN, 152, null, null, 2, strfmt);
		// This field is parsed in base 16, so these bounds correspond to the typed texts 0101 and
		// 1231.
		configureRegisterView(CD_MMDDString, tvCD_MMDD, 168, 257, 4657, -1, hexfmt);
		configureRegisterView(CD_YEARString, tvCD_YEAR, 169, 1970, 2100, -1, intfmt);
		configureRegisterView(USERCRCString, tvUSERCRC, 170, MIN16BIT, MAX16BIT, -1, hexfmt);
		configureRegisterView(FACCRCString, tvFACCRC, 172, MIN16BIT, MAX16BIT, -1, hexfmt);

				
		// Unlock the terminal when the unlock string has been entered
		
		tvLockedMessage.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Gaining focus clears the prompt so text can be typed. Losing focus compares the
				// text with the unlock string, hiding the message on a match and restoring the
				// locked text otherwise.
				if(hasFocus){
					tvLockedMessage.setText("");
				} else{
					String lockedString = tvLockedMessage.getText().toString();
					
					if(lockedString.equals(getResources().getString(R.string.advanced_access_unlock_string))){
						tvLockedMessage.setText(getResources().getString(R.string.unlocked_text));
						tvLockedMessage.setVisibility(View.GONE);
					}
					else{
						tvLockedMessage.setText(getResources().getString(R.string.locked_text));
					}
				}
			}
		});
		
		// Add ourselfs as the parent activity listener for EditorAction events
		
		tvLockedMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

	    	   // Enter or Done ends typing by clearing focus, which runs the unlock check;
	    	   // returning false leaves the event to default handling.
	    	   if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)){
	    		   tvLockedMessage.clearFocus();
				   hideSoftKeyboard(getActivity());
	    	   }
	    	   
	    	   return false;
	    	}
    	});
    	
		// Add ourselfs as the parent activity listener for Key Press events
		
		tvLockedMessage.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keycode, KeyEvent event) {
	    	   // Back also clears focus and so triggers the unlock check.
	    	   if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
	    		   tvLockedMessage.clearFocus();
	    	   }
	    	   
	    	   return false;
	    	}
    	});

		// Rejects the placeholder register and an empty value. Other non-numeric text is
		// refused in broadcastSend.
		tvBroadcastSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (tvBroadcastRegister.getSelectedItemPosition() == 0) {
					Toast.makeText(getContext(), "Please select a Register first",
							Toast.LENGTH_LONG).show();
				} else {
					String sValue = tvBroadcastValue.getText().toString();
					
					if (sValue.isEmpty()) {
						Toast.makeText(getContext(), "Please Enter a value first",
								Toast.LENGTH_LONG).show();
						
					} else {
						
						// The selected item is one of the broadcastRegisterOptions strings, which
						// broadcastSend matches by name.
						String reg = (String) tvBroadcastRegister
								.getSelectedItem();
						broadcastSend(reg, sValue);
					}
				}
			}
		});
		
		// Tells the host when editing starts and ends while the broadcast value field holds focus.
		tvBroadcastValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
	         	if(hasFocus){
	         		mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(true);
	         	} else{
	         		mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(false);
	         	}
			}
			
		});

		tvBroadcastValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

	    	   // Enter or Done clears focus, which ends the pause reported by the focus listener
	    	   // above.
	    	   if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)){
	    		   tvBroadcastValue.clearFocus();
				   hideSoftKeyboard(getActivity());
	    	   }
	    	   
	    	   return false;
	    	}
    	});
		
		tvResetStat.setOnClickListener(new View.OnClickListener(){

	    	@Override
	    	public void onClick(View view) {
	    		mOnResetStatCallBack.onResetStat();
			}
	    });
		// Lets the log scroll within its fixed height.
		tvOutputText.setMovementMethod(new ScrollingMovementMethod());
		
		// attach long click action to output telemetry
		
		tvOutputText.setOnLongClickListener(this);

		// Runs after both spinners are bound and have their listeners, so the first device list
		// reaches them.
		updateDeviceList(ms49network);
		writeOutputText("Advanced Access terminal initialized");
	    
		return mView;
	}
	
	/**
	 * Enables each registered view whose edit mode lies between 0 and activeMode, disables the
	 * rest, and sets input types from each view's format. The broadcast controls are enabled for
	 * any non-negative mode. It acts only when activeMode differs from the last mode applied; in
	 * mode 1, for example, PSWW (0) and SLA (1) become writable while KP (2) stays read-only.
	 * color is the background given to the broadcast spinner and value field, and to the send
	 * button when it is disabled.
	 */
	private void configureTerminalInputs(int activeMode, String color){
		
		if(activeMode != previousActiveMode){
    		
    		boolean writable = true;
    		
    		for(View view : registerViewMap.keySet()){
    			
    			int viewEditMode = registerViewMap.get(view);

				// An edit mode of -1 fails the first test in every active mode.
				if(viewEditMode < 0 || viewEditMode > activeMode){
    				writable = false;
    			}
    			else{
    				writable = true;
    			}
    			
    		    int type = InputType.TYPE_CLASS_NUMBER;

    		    if(view instanceof TextView){
	    			String fmt = registerFormatMap.get(((TextView)view));
	    			
					// Hex fields take text with capitals, "%s" fields take plain text, and every
					// other format takes numbers; a spinner ignores the type.
					if(fmt.indexOf("x") >= 0){
						type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
					}
					else if(fmt.indexOf("s") >= 0){
						type = InputType.TYPE_CLASS_TEXT;
					}
    			}
    			
    			if(view instanceof TextView)
    				enableDisableView(writable, (TextView)view, type);
    			else
    				enableDisableView(writable, (Spinner)view);
    		}

			// broadcast controls are enabled for any non-negative edit mode
			writable = activeMode >= 0;
    		
    		// updateRegisters passes only 0, 1 or 2, so from there the broadcast controls always
    		// end up enabled, with the send button in blue.
    		if(writable){
	    		tvBroadcastSend.setEnabled(writable);
	    		tvBroadcastSend.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier("@drawable/roundedge_rectangle_blue",
					      "drawable", getActivity().getPackageName()), null));
    		}
    		else{
    			tvBroadcastSend.setEnabled(false);
        		tvBroadcastSend.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier(color,
				      "drawable", getActivity().getPackageName()), null));
    		}
    		
    		tvBroadcastRegister.setEnabled(writable);
    		tvBroadcastRegister.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier(color,
			      "drawable", getActivity().getPackageName()), null));

    		tvBroadcastValue.setEnabled(writable);
    		tvBroadcastValue.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier(color,
						      "drawable", getActivity().getPackageName()), null));
    		
    		// Logged once for each mode change, since the whole block runs only on a change.
    		writeOutputText("Register inputs now set to edit mode: " + activeMode);
    		
    		// Keep track of the prior active mode so register inputs can be set to the password required without
    		// resetting for each password entry
    		
    		previousActiveMode = activeMode;
    	}
    }
	
	/**
	 * TextViews default to numeric input.
	 */
	private void enableDisableView(boolean writable, TextView view){
		enableDisableView(writable, view, InputType.TYPE_CLASS_NUMBER);
	}
	
	/**
	 * A spinner is only enabled or disabled and given the matching background.
	 */
	private void enableDisableView(boolean writable, Spinner view){
		if(!writable){
			view.setEnabled(false);
			view.setBackground(mView.getResources().getDrawable(
					mView.getResources().getIdentifier(readOnlyBackground,
  				      "drawable", getActivity().getPackageName()), null));
		}
		else{
			view.setEnabled(true);
			view.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier(readWriteBackground,
					      "drawable", getActivity().getPackageName()), null));
		}
	}

	private void enableDisableView(boolean writable, final TextView view, int type){
		
	    if(!writable){
	    	// TYPE_NULL together with disabling stops the field from taking text; the grey text
	    	// and the filled background mark it as read-only.
	    	view.setInputType(InputType.TYPE_NULL);
	    	view.setEnabled(false);
	    	view.setTextColor(mView.getResources().getColor(mView.getResources().getIdentifier(readOnlyTextColor, "color", getActivity().getPackageName())));
	    	view.setBackground(mView.getResources().getDrawable(
					mView.getResources().getIdentifier(readOnlyBackground,
  				      "drawable", getActivity().getPackageName()), null));
	    }
		else{  			
	    	// The input type is restored from type, because disabling replaced it with TYPE_NULL.
	    	view.setInputType(type);
	    	view.setEnabled(true);
	    	view.setTextColor(mView.getResources().getColor(mView.getResources().getIdentifier(readWriteTextColor, "color", getActivity().getPackageName())));
	    	view.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier(readWriteBackground,
					      "drawable", getActivity().getPackageName()), null));
	    }
	}
	
    /**
     * Back ends editing by clearing focus, which makes the field's focus listener validate and
     * possibly write the value; returning false does not consume the key.
     */
    private class TerminalKeyListener implements View.OnKeyListener {

		private String name;
		private TextView view;
    	
		public TerminalKeyListener(String name, TextView view){
			this.name = name;
			this.view = view;
		}
		
  	  	@Override
  	  	public boolean onKey(View v, int keycode, KeyEvent event) {

  	  		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
  	  			view.clearFocus();
  	  		}
  	  		
  	  		return false;
  	  	}
  	  }

   /**
    * Enter or Done clears focus, which commits through the focus listener, and hides the keyboard.
    */
   private class TerminalEditorActionListener implements TextView.OnEditorActionListener{
	   
	    private String name;
	    private TextView view;

	  	public TerminalEditorActionListener(String name, TextView view) {
	  		this.name = name;
	  		this.view = view;
	   	}

	  	@Override
	  	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

	  		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
	  			view.clearFocus();
	  			
	  			hideSoftKeyboard(getActivity());
			}

	  		return false;
	  	}
   }

   /**
    * Validates and writes one register field when it loses focus. On focus gain it shrinks the
    * register area, reports a pause, remembers the text and shows the field's register and bounds.
    * On focus loss, a changed non-empty value is written only while mS49device is set. Unbounded
    * fields send the raw text; bounded fields are parsed, range-checked, sent as a decimal string
    * and copied into the device object by reflection. The layout is then restored and the pause
    * ends.
    */
   private class TerminalFocusChangeListener implements View.OnFocusChangeListener {
	  	
	  	/**
	  	 * Text at the last focus gain, or the last value written; it is compared with the text at
	  	 * focus loss to detect an edit.
	  	 */
	  	private String origValue = "";
	  	private String name;
	  	private TextView view;
	  	private int register;
	  	/**
	  	 * Null for fields written as raw text; imax is then null too and is not used.
	  	 */
	  	private Integer imin;
	  	private Integer imax;
	  	private String format;
	  	
	  	private void configure(String name, TextView view, int register, Integer min, Integer max, String format){
	  		this.name     = name;
	  		this.view     = view;
	  		this.register = register;
	  		this.imin     = min;
	  		this.imax     = max;
	  		this.format   = format;
	  	}
	  	
		/**
		 * Bounds arrive as Object from configureRegisterView and are cast to Integer; only
		 * TextViews reach here, and their bounds are Integer or null.
		 */
		public TerminalFocusChangeListener(String name, TextView view, int register, Object min, Object max, String format) {
			this.configure(name, view, register, (Integer)min, (Integer)max, format);
		}

		/**
		 * Form with no bounds and the "%s" format, which therefore takes the raw-text path.
		 */
		public TerminalFocusChangeListener(String name, TextView view, int register) {
			this(name, view, register, null, null, "%s");
		}

	   // On focus in, remember the current text; on focus out, validate the edited value
	   // and write it to the device if it changed.
	   @Override
	   public void onFocusChange(final View v, final boolean hasFocus)
	   {
		   if (view == null || v == null) return;
		   
	       if (hasFocus) {
	    	   scrollSizeShrink();
	    	   mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(true);
	    	   origValue = view.getText().toString();
	    	   
	    	   // For example "CST register: 22 / min: 0 max: 1000"; fields without bounds show
	    	   // "null" for both.
	    	   String message = name + " register: " + register + " / min: " + imin + " max: " + imax;
				
			   Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	      
	       } else {
	    	   
	    	   String value = view.getText().toString();
	    	   
	    	   // With no device selected nothing is sent, unless the diagnostic sample device
	    	   // stands in for one.
	    	   if(mS49device == null && FileLogger.DEBUG){
	    		   // The sample device stays in mS49device afterwards, so later edits also write
	    		   // through it until updateDeviceList or updateRegisters replaces it.
	    		   mS49device = new S49device(1, "11223344", "Foreline #1", 2,0,0,0,
	             		TempUnits.celsius, 66, 65, 20, 20, 100, false);    		   
	    	   }
	    	   
			   // Upper bound for the range check. A field without imax gets 0, but such fields
			   // take the raw-text path and never use it.
			   int checkMax = imax != null ? (int)imax : 0;
			   
			   // CST and SLA are bounded by the device's own MAXCST and MAXSLA instead, so with a
			   // MAXCST of 600 a CST of 700 is refused although CST_MAXIMUM is 1000.
			   if(CSTString.equals(name)){
				   checkMax = mS49device != null ? mS49device.getMAXCST() : checkMax;
			   } else if(SLAString.equals(name)){
				   checkMax = mS49device != null ? mS49device.getMAXSLA() : checkMax;
			   }
			   
	    	   // A write needs a device, changed text and a non-empty value; otherwise the field
	    	   // keeps what was typed and only the log line below records it.
	    	   if(mS49device != null && !value.equals(origValue) && value.length() > 0){
	    		   if ((mS49device != null) && (imin == null)){
	    			   
	    			   // The raw text is re-rendered with the format, sent unchanged, and becomes
	    			   // the new origValue.
	    			   view.setText(String.format(format, value));
	    			   mOnUpdateS49FieldCallBack.onUpdateS49Field(mS49device.getMDA(), register, origValue = value);
	    			   
	    		   } else if(imin != null){
	    			   
			   
		    		   try {
		    			   boolean bhex = format.indexOf('x') > 0;
		    			   boolean bflt = format.indexOf('f') > 0;
		    			   
		    			   // Input must be bare digits in the field's base: "FF" in a hex field
		    			   // gives 255, while "0xFF" or "21.5" fail to parse and are refused with
		    			   // a toast.
		    			   Integer tint = Integer.parseInt(value, bhex ? 16 : 10);
		    			   
		    			   // Inclusive, so imin and checkMax themselves are accepted.
		    			   if((tint >= imin) && (tint <= checkMax)){
		    				   
		    				   Object o = tint;
		    				   if(bflt){
		    					   // Float formats need a Float argument, so the integer is
		    					   // widened; for example, 200 shows as "200.0°".
		    					   o = tint.floatValue();
		    				   }
		    				   String formatted = String.format(format, o);
		    				   
		    				   
		    				   view.setText(formatted);

		    				   // save the new value as orig value in case origValue text changes
	
		    				   mOnUpdateS49FieldCallBack.onUpdateS49Field(mS49device.getMDA(), register, origValue = tint.toString());

		    				   
		    				   // using reflection, call setName(value) to set variable in S49device object

		    				   try {
		    					   // For the name "HTA" this looks up setHTA(int); Throwable is
		    					   // caught, so any failure is only logged.
		    					   Method setter = S49device.class.getMethod("set" + name, int.class);
		    					   setter.invoke(mS49device, tint.intValue());
						       }
		    				   catch (Throwable ex) {
		    					   FileLogger.appendLog(false, "Unable to set value: " + tint + " :" + ex.getMessage());
						       }
		    				   
		    			   }
		    			   else{
		    				   // For example, "Invalid CST value(0 < 700 < 600)" when the device's
		    				   // MAXCST is 600.
		    				   String errorString = String.format("Invalid %s value(%d < %d < %d)", name, imin, tint, checkMax);
		    				   Toast.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();
		    				   origValue = "";
		    			   }

		    		   } catch (NumberFormatException e) {
		    			   Toast.makeText(getContext(), "The value '" + value + "' must be a number", Toast.LENGTH_LONG).show();
		    			   origValue = "";
		    		   }
	    		   }
	    	   }
			   
	    	   // Restores the layout and logs the text at focus loss, whether or not it was
	    	   // written.
	    	   scrollSizeGrow();
			   writeOutputText("Set " + name + " to '" + value + "'");
		  	   
		  	   // Ends the pause reported at focus gain.
		  	   mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(false);
	       }
	   }
	   
	}
}
