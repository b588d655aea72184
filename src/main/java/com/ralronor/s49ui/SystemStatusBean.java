/*
 * Holds the counts, status texts and LED image names for two subsystems, and runs a per-call blink
 * state machine for the heater network LEDs. A caller sets a mode through the setters, then calls
 * heaterNetworkNextLEDimage repeatedly; each call advances one step and writes drawable references
 * into the two heater image fields. The private on-flags and lastledon carry the animation state
 * between calls. copyNonLEDstate takes counts, texts and modes from another bean but leaves image
 * fields and flags alone, so data can be refreshed without restarting a blink in progress.
 */
package com.ralronor.s49ui;

//Java class to hold system status data.
public class SystemStatusBean {
	private int numberDevices = 0;
	private int numberErrors = 0;
	private int numberAlerts = 0;

	private String endPointInterfaceModuleStatusText = "";
	private String endPointInterfaceModuleConnectivityText = "";
	private String endPointInterfaceModuleStatusLEDimage = "";
	private String endPointInterfaceModuleConnectivityLEDimage = "";

	private String heaterNetworkStatusText = "";
	private String heaterNetworkCommunicationText = "";
	private String heaterNetworkStatusLEDimage = "";
	private String heaterNetworkCommunicationLEDimage = "";

	/**
	 * heaterNetworkLEDmode selects a case 0 to 8 in heaterNetworkNextLEDimage, and any other value
	 * behaves like 0; endPointInterfaceModuleLEDmode is stored and copied but not read by
	 * endPointInterfaceModuleNextLEDimage.
	 */
	private int endPointInterfaceModuleLEDmode = 0;
	private int heaterNetworkLEDmode = 0;
	
	/**
	 * Records the colour most recently lit, so the alternating modes can choose the next colour
	 * after an off phase.
	 */
	private enum ledcolorenum {
		NONE,RED,BLUE,GREEN,YELLOW 
	};
	
	/**
	 * LED1 flags describe the status LED and LED2 flags the communication LED; the toggle modes
	 * test them to decide whether this call is an off step or an on step.
	 */
	private boolean redLED1on = false;
	private boolean greenLED1on = false;
	private boolean blueLED1on = false;
	
	private boolean redLED2on = false;
	private boolean greenLED2on = false;
	private boolean blueLED2on = false;
	private boolean yellowLED2on = false;
	
	/**
	 * Starts as NONE, which the cycling modes treat like "nothing lit yet", so their first lit
	 * colour is red.
	 */
	private ledcolorenum lastledon = ledcolorenum.NONE;
	
	

	public int getNumberDevices() {
		return numberDevices;
	}

	public void setNumberDevices(int numberDevices) {
		this.numberDevices = numberDevices;
	}

	public int getNumberErrors() {
		return numberErrors;
	}

	public void setNumberErrors(int numberErrors) {
		this.numberErrors = numberErrors;
	}

	public int getNumberAlerts() {
		return numberAlerts;
	}

	public void setNumberAlerts(int numberAlerts) {
		this.numberAlerts = numberAlerts;
	}

	public String getEndPointInterfaceModuleStatusText() {
		return endPointInterfaceModuleStatusText;
	}

	public void setEndPointInterfaceModuleStatusText(
			String endPointInterfaceModuleStatusText) {
		this.endPointInterfaceModuleStatusText = endPointInterfaceModuleStatusText;
	}

	public String getEndPointInterfaceModuleConnectivityText() {
		return endPointInterfaceModuleConnectivityText;
	}

	public void setEndPointInterfaceModuleConnectivityText(
			String endPointInterfaceModuleConnectivityText) {
		this.endPointInterfaceModuleConnectivityText = endPointInterfaceModuleConnectivityText;
	}

	public String getEndPointInterfaceModuleStatusLEDimage() {
		return endPointInterfaceModuleStatusLEDimage;
	}

	public void setEndPointInterfaceModuleStatusLEDimage(
			String endPointInterfaceModuleStatusLEDimage) {
		this.endPointInterfaceModuleStatusLEDimage = endPointInterfaceModuleStatusLEDimage;
	}

	public String getEndPointInterfaceModuleConnectivityLEDimage() {
		return endPointInterfaceModuleConnectivityLEDimage;
	}

	public void setEndPointInterfaceModuleConnectivityLEDimage(
			String endPointInterfaceModuleConnectivityLEDimage) {
		this.endPointInterfaceModuleConnectivityLEDimage = endPointInterfaceModuleConnectivityLEDimage;
	}

	public String getHeaterNetworkStatusText() {
		return heaterNetworkStatusText;
	}

	public void setHeaterNetworkStatusText(String heaterNetworkStatusText) {
		this.heaterNetworkStatusText = heaterNetworkStatusText;
	}

	public String getHeaterNetworkCommunicationText() {
		return heaterNetworkCommunicationText;
	}

	public void setHeaterNetworkCommunicationText(
			String heaterNetworkCommunicationText) {
		this.heaterNetworkCommunicationText = heaterNetworkCommunicationText;
	}

	public String getHeaterNetworkStatusLEDimage() {
		return heaterNetworkStatusLEDimage;
	}

	public void setHeaterNetworkStatusLEDimage(String heaterNetworkStatusLEDimage) {
		this.heaterNetworkStatusLEDimage = heaterNetworkStatusLEDimage;
	}

	public String getHeaterNetworkCommunicationLEDimage() {
		return heaterNetworkCommunicationLEDimage;
	}

	public void setHeaterNetworkCommunicationLEDimage(
			String heaterNetworkCommunicationLEDimage) {
		this.heaterNetworkCommunicationLEDimage = heaterNetworkCommunicationLEDimage;
	}

	public int getHeaterNetworkLEDmode() {
		return heaterNetworkLEDmode;
	}

	public void setHeaterNetworkLEDmode(int heaterNetworkLEDmode) {
		this.heaterNetworkLEDmode = heaterNetworkLEDmode;
	}
	
	public int getEndPointInterfaceModuleLEDmode() {
		return endPointInterfaceModuleLEDmode;
	}

	public void setEndPointInterfaceModuleLEDmode(int LEDmode) {
		endPointInterfaceModuleLEDmode = LEDmode;
	}

	/**
	 * Mode values are copied too, so the next heaterNetworkNextLEDimage call follows the source's
	 * mode while continuing from this bean's own flags; a null source throws NullPointerException.
	 */
	public void copyNonLEDstate(SystemStatusBean sourceSystemStatus)
	{
		numberDevices = sourceSystemStatus.getNumberDevices();
		numberErrors = sourceSystemStatus.getNumberErrors();
		numberAlerts = sourceSystemStatus.getNumberAlerts();
		endPointInterfaceModuleStatusText = sourceSystemStatus.getEndPointInterfaceModuleStatusText();
		endPointInterfaceModuleConnectivityText = sourceSystemStatus.getEndPointInterfaceModuleConnectivityText();
		heaterNetworkStatusText = sourceSystemStatus.getHeaterNetworkStatusText();
		heaterNetworkCommunicationText = sourceSystemStatus.getHeaterNetworkCommunicationText();
		endPointInterfaceModuleLEDmode = sourceSystemStatus.getEndPointInterfaceModuleLEDmode();
		heaterNetworkLEDmode = sourceSystemStatus.getHeaterNetworkLEDmode();
	}
	
	/**
	 * Ignores endPointInterfaceModuleLEDmode, so every call leaves both images grey.
	 */
	public void endPointInterfaceModuleNextLEDimage() {
		//Always turn off.
		endPointInterfaceModuleStatusLEDimage = "@drawable/circle_grey";
		endPointInterfaceModuleConnectivityLEDimage = "@drawable/circle_grey";
	}
	
	/**
	 * Each call is one step; modes 0, 1, 2, 5 and 6 give the same result every call, while 3, 4, 7
	 * and 8 alternate between an off step and an on step based on the stored flags.
	 */
	public void heaterNetworkNextLEDimage() {
		switch(heaterNetworkLEDmode) {
		case 0: //Off
			heaterNetworkStatusLEDimage = "@drawable/circle_grey";
			heaterNetworkCommunicationLEDimage = "@drawable/circle_grey"; 
			// Resetting lastledon to NONE makes a later switch to mode 3 or 7 begin with red.
			redLED1on = false; greenLED1on = false; blueLED1on = false; redLED2on = false; greenLED2on = false; blueLED2on = false; yellowLED2on=false;
			lastledon = ledcolorenum.NONE;
			break;
		case 1: //Red.
			heaterNetworkStatusLEDimage = "@drawable/circle_red";
			heaterNetworkCommunicationLEDimage = "@drawable/circle_grey";
			redLED1on = true; greenLED1on = false; blueLED1on = false; redLED2on = false; greenLED2on = false; blueLED2on = false;yellowLED2on=false;
			// If mode 3 follows, redLED1on is still true, so its first call turns the LED off and
			// its second lights blue.
			lastledon = ledcolorenum.RED;
			break;
		case 2: //Blue.
			heaterNetworkStatusLEDimage = "@drawable/circle_blue";
			heaterNetworkCommunicationLEDimage = "@drawable/circle_grey";
			redLED1on = false; greenLED1on = false; blueLED1on = true; redLED2on = false; greenLED2on = false; blueLED2on = false;yellowLED2on=false;
			lastledon = ledcolorenum.BLUE;
			break;
		case 3:	//Toggle red and blue alternately.
			// Trace from all off with lastledon NONE: call 1 red, call 2 grey, call 3 blue, call 4
			// grey, call 5 red; off steps keep lastledon, which is what makes the colour
			// alternate.
			if ((redLED1on) || (blueLED1on)) { //Either red or blue was on, so turn off
				heaterNetworkStatusLEDimage = "@drawable/circle_grey";
				heaterNetworkCommunicationLEDimage = "@drawable/circle_grey";
				redLED1on = false; blueLED1on = false;
			}
			else { //Both red and blue were off, so turn one of them on (alternately)
				if (lastledon == ledcolorenum.RED) { //Toggle to blue.
					lastledon = ledcolorenum.BLUE;
					blueLED1on = true;
					heaterNetworkStatusLEDimage = "@drawable/circle_blue";
					heaterNetworkCommunicationLEDimage = "@drawable/circle_grey";
				}
				else { //Toggle to Red
					lastledon = ledcolorenum.RED;
					redLED1on = true;
					heaterNetworkStatusLEDimage = "@drawable/circle_red";
					heaterNetworkCommunicationLEDimage = "@drawable/circle_grey";
				}
			}
			// Clears flags other modes may have left, for example yellowLED2on from mode 8, so
			// they cannot affect a later switch to mode 7 or 8.
			greenLED1on = false; redLED2on = false; greenLED2on = false; blueLED2on = false; yellowLED2on=false;
			break;
		case 4: //Toggle red led on and off.
			// Only the red flag is tested; lighting red also sets lastledon, so switching to mode
			// 3 afterwards goes to blue next.
			if (redLED1on) {
				heaterNetworkStatusLEDimage = "@drawable/circle_grey";
				heaterNetworkCommunicationLEDimage = "@drawable/circle_grey"; 
				redLED1on = false; 
			}
			else {
				lastledon = ledcolorenum.RED;
				redLED1on = true;
				heaterNetworkStatusLEDimage = "@drawable/circle_red";
				heaterNetworkCommunicationLEDimage = "@drawable/circle_grey";
			}
			greenLED1on = false; blueLED1on = false; redLED2on = false; greenLED2on = false; blueLED2on = false; yellowLED2on=false;
			break;
		case 5: //Both red on
			heaterNetworkStatusLEDimage = "@drawable/circle_red";
			heaterNetworkCommunicationLEDimage = "@drawable/circle_red";
			// Unlike the other modes, this lights both LEDs and sets both LED2 flags, so a switch
			// to mode 7 starts with an off step.
			redLED1on = true; greenLED1on = false; blueLED1on = false; redLED2on = true; greenLED2on = false; blueLED2on = false;yellowLED2on=false;
			lastledon = ledcolorenum.RED;
			break;
		case 6: //Green
			heaterNetworkStatusLEDimage = "@drawable/circle_green";
			heaterNetworkCommunicationLEDimage = "@drawable/circle_grey";
			yellowLED2on=false;
			redLED1on = false; greenLED1on = true; blueLED1on = false; redLED2on = false; greenLED2on = false; blueLED2on = false;
			lastledon = ledcolorenum.GREEN;
			break;
		case 7:	//Cycle red, blue and green on both LEDs, with off in between.
			// Trace from all off with lastledon NONE: red, grey, blue, grey, green, grey, red,
			// with both LEDs showing the same colour; GREEN, YELLOW or NONE all fall through to
			// red. Coming from mode 6, greenLED1on is still set, so the first step is grey and the
			// next is red.
			if ((redLED1on) || (blueLED1on) || (greenLED1on))  //At least one was on, so all should turn off.
			{
				heaterNetworkStatusLEDimage = "@drawable/circle_grey";
				heaterNetworkCommunicationLEDimage = "@drawable/circle_grey"; 
				redLED1on = false; redLED2on = false; blueLED1on = false; blueLED2on = false; greenLED1on=false; greenLED2on=false;
			}
			else { //None were on, now toggle a different one on.
				if (lastledon == ledcolorenum.RED) { //Toggle to blue.
					lastledon = ledcolorenum.BLUE;
					blueLED1on = true; blueLED2on = true;
					heaterNetworkStatusLEDimage = "@drawable/circle_blue";
					heaterNetworkCommunicationLEDimage = "@drawable/circle_blue";
				}
				else if (lastledon == ledcolorenum.BLUE) { //Toggle to green.
					lastledon = ledcolorenum.GREEN;
					greenLED1on = true; greenLED2on = true;
					heaterNetworkStatusLEDimage = "@drawable/circle_green";
					heaterNetworkCommunicationLEDimage = "@drawable/circle_green";
				}
				else { //Toggle to Red
					lastledon = ledcolorenum.RED;
					redLED1on = true; redLED2on = true;
					heaterNetworkStatusLEDimage = "@drawable/circle_red";
					heaterNetworkCommunicationLEDimage = "@drawable/circle_red";
				}
			}
			yellowLED2on=false;
			break;
		case 8: //Toggle yellow on the communication LED.
			// Only yellowLED2on is tested, and the status LED stays grey in both steps; the off
			// step keeps lastledon as YELLOW, so a later mode 3 or 7 restarts at red.
			if (yellowLED2on) {
				heaterNetworkStatusLEDimage = "@drawable/circle_grey";
				heaterNetworkCommunicationLEDimage = "@drawable/circle_grey"; 
				yellowLED2on = false;
			}
			else {
				lastledon = ledcolorenum.YELLOW;
				yellowLED2on = true;
				heaterNetworkStatusLEDimage = "@drawable/circle_grey";
				heaterNetworkCommunicationLEDimage = "@drawable/circle_yellow";
			}			
			redLED1on = false; greenLED1on = false; blueLED1on = false; redLED2on = false; greenLED2on = false; blueLED2on = false;
			break;
		// Treated exactly like mode 0, including the lastledon reset.
		default:
			heaterNetworkStatusLEDimage = "@drawable/circle_grey";
			heaterNetworkCommunicationLEDimage = "@drawable/circle_grey";
			redLED1on = false; greenLED1on = false; blueLED1on = false; redLED2on = false; greenLED2on = false; blueLED2on = false;yellowLED2on=false;
			lastledon = ledcolorenum.NONE;
			break;
		}
	}
}
