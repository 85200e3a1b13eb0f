/*
 * Shows live or playback video from a networked device, either as a grid of split surfaces or as
 * one full-screen surface, with stream, PTZ and status requests going through native methods and a
 * TcpCommunication worker. The constructor creates the worker and connects. onPause disconnects,
 * and onResume reconnects, requests the quad stream, starts a once-a-second status poll and posts
 * a message that builds the split layout. Touches on surfaces update the static selected_split and
 * mirror it to the native side, and a gesture detector turns double taps into switches between
 * grid and full screen. Each switch requests the matching stream. The static SelectedDeviceInfor
 * fields supply connection data and the channel count, and hold the full-screen flag.
 */
package com.obdedex.iurive.sg.liveviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.obdedex.iurive.sg.GCMIntentService;
import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.net.Bitmask;
import com.obdedex.iurive.sg.net.TcpCommunication;
import com.obdedex.iurive.sg.util.Recorder;
import com.obdedex.iurive.sg.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The activity is its own click and touch listener for every surface it creates, so onTouch and
 * onClick tell views apart only by the ids set with setId.
 */
public class LiveView extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Set in onCreate from the default display's metrics, in pixels, with densityDpi going to DIP;
	 * being public static, other classes can read them.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int DIP;
	/**
	 * Index of the selected split, kept in step with the native side: touches and channel buttons
	 * push it with setSelectSplit, and onCreate and onPause reload it from getSelectSplit. It
	 * indexes myView when capturing or reading FPS.
	 */
	public static int selected_split = 0;
	/**
	 * Number of channel slots deviceConnect configures and sets in the stream mask, independent of
	 * the device's own channel count.
	 */
	public static final int MAX_CHANNEL_SIZE = 16;

	/**
	 * Each split surface gets setId(i) with its index i, so these values double as view ids and
	 * split indexes, and onTouch maps an id straight to screenTouchParam.
	 */
	public static final int SCREEN_1 = 0;
	public static final int SCREEN_2 = 1;
	public static final int SCREEN_3 = 2;
	public static final int SCREEN_4 = 3;
	public static final int SCREEN_5 = 4;
	public static final int SCREEN_6 = 5;
	public static final int SCREEN_7 = 6;
	public static final int SCREEN_8 = 7;
	public static final int SCREEN_9 = 8;
	public static final int SCREEN_10 = 9;
	public static final int SCREEN_11 = 10;
	public static final int SCREEN_12 = 11;
	public static final int SCREEN_13 = 12;
	public static final int SCREEN_14 = 13;
	public static final int SCREEN_15 = 14;
	public static final int SCREEN_16 = 15;
	
	/** context */
	Context context;
	private final String TAG = "LIVE_VIEW";
	/**
	 * Starts true because the constructor connects before onCreate; deviceDisConnect clears it, so
	 * onResume reconnects only after a pause and not on first launch.
	 */
	private boolean isConnected = true;
	/** 채널 이동 레이아웃 */
	private LinearLayout channelChangeLayout;
    /** 채널 이동 - next channel */
	private Button nextChannel;
    /** 채널 이동 - pre channel */
    private Button preChannel;
    /**
     * View id given to the single full-screen surface; it lies outside 0 to 15, so onTouch and
     * onDoubleTapEvent can tell it from any split.
     */
    public static final int FULL_SCREEN_PARAM = 17;

    /** 연결 상태를 알려주기 위한 sdk객체*/
    private ProgressBar connectProgress;

	/**네트워크 통신 객체*/
	private TcpCommunication mTcpCommunicationThread = null;
	/** 슬라이딩 드로어 */
    private SlidingDrawer slid;
    /** PORTRAIT 상태 하단 바의 드래그바, 손잡이 */
    private Button slidHandle;

    /** 화면 캡처 버튼 */
    private Button ptz_screenShot;

    /** 마이크 버튼 */
    private Button btnMic;
    /**
     * micClick toggles this recorder using the static Recorder.mIsRecording flag, and onPause
     * stops it if it is still recording.
     */
    private Recorder micRecoder;

	/** 최대 지원 채널 수 */
    public int support_channel_size = 2;
    /**
     * Round-robin cursor into myView used when setLayoutHandler fills layout slots; it persists
     * between runs and wraps to 0 when it reaches support_channel_size.
     */
    public int support_channel_size_pos = 0;

	private CountDownTimer statusTimer;
	/** 상태 메시지 텍스트뷰 */
	TextView tv_statusMessage;
	
	/** 화면 방향 */
	private int orientation;
	
	/** Full Screen용 SurfaceView */
    private MySurfaceView fullScreenSurface;
    /**
     * Container the full-screen surface is added to and cleared from; it is visible only while one
     * channel fills the screen.
     */
    private LinearLayout fullScreenLinear;
    
    /** SurfaceView배열 ( 채널수만큼 ) */
    private MySurfaceView[] myView = null;
    
    /** SurfaceView 파라미터 */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Full-screen size is the display size with BETTERY_BAR_SIZE taken off the height, recomputed
     * whenever the full-screen surface is built or resized.
     */
    private int surfaceFullScreenWidth;
    private int surfaceFullScreenHeight;
    
    /** SurfaceView가 포함된 LinearLayout배열 */
    private LinearLayout[] linear2 = new LinearLayout[2];
    /**
     * Two side-by-side slots used for a two-channel device in landscape, while linear2 holds the
     * stacked portrait slots.
     */
    private LinearLayout[] linear2_row = new LinearLayout[2];
    
    /* ptz command */
    public final int PTZ_STOP = 0;
    public final int PTZ_LEFT = 1;
    public final int PTZ_LEFT_UP = 29;
    public final int PTZ_LEFT_DOWN = 30;
    public final int PTZ_UP = 3;
    public final int PTZ_DOWN = 4;
    public final int PTZ_RIGHT = 2;
    public final int PTZ_RIGHT_DOWN = 32;
    public final int PTZ_RIGHT_UP = 31;
    public final int PTZ_FOCUS_IN = 7;
    public final int PTZ_FOCUS_OUT = 8;
    public final int PTZ_ZOOM_IN = 5;
    public final int PTZ_ZOOM_OUT = 6;
    
    /* playback command */
    public final int PB_STOP = 0;
    public final int PB_PLAY = 1;
    public final int PB_REW = 2;
    public final int PB_FF = 3;
    public final int PB_REW_8 = 10;
    public final int PB_FF_8 = 12;
    public final int PB_FF_32 = 15;
    public final int PB_PAUSE = 16;
    public final int PB_REW_32 = 17;
    /**
     * Passed to every MySurfaceView; onCreate sets it when the package name contains a given
     * substring.
     */
    public boolean bitmap_scale_full = false;
    
    /** ptz 상하좌우 버튼의 key 파라미터 */
    public int ptz_KeyParam = -1;//초기값은 -1, 그외의 값이면 버튼이 눌렸다는 뜻
    /** 분할 화면 중에 터치 되었는지 알기위한 파라미터 */
    public int screenTouchParam = -1;//초기값은 -1, 그외의 값이면 터치 되었다는 뜻
    
    /** wake lock */
	private PowerManager mPm;
    private PowerManager.WakeLock mWakeLock;
    /** Screen Rotation */
    private Configuration mCon;
    private WindowManager wm;
    private Display display;
    
    /**
     * Four slots for a four-channel device. seletedLayout points at either this or linear2 and
     * stays null until setLayoutHandler first runs, which setSurfaceSize checks.
     */
    private LinearLayout linear4[] = new LinearLayout[4];
    private LinearLayout[] seletedLayout;
    private LinearLayout surfaceParent2;
	private LinearLayout surfaceParent4;
	private LinearLayout surfaceParent2_row;
	private RelativeLayout zoomParent;

	private FrameLayout frameSplit;
	/**
	 * Pixels taken off the display height in every surface height computation.
	 */
	private final byte BETTERY_BAR_SIZE = 38;

    /** back up information for playback schedule */
    private PlayBackDate pbDate = null;

	/** 1채널모드 **/
	private boolean oneChannelMode = false;

	/** 이미 선택된 화면을 다시 터치했을 때만 더블탭 전체화면 허용 */
	private boolean dbTabAvailable = false;

	private TextView timeLabel_port;
	private TextView timeLabel_port2;
	private TextView fpsLabel_port;

	private ImageView titleImage;
	/**
	 * Any message sent here hides the title image; the message contents are ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			titleImage.setVisibility(View.GONE);
		}
	};
	/** SurfaceView를 보여주기 위한 순서로 설정 */
	Handler setLayoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			surfaceFullScreenWidth = display.getWidth();
			surfaceFullScreenHeight = display.getHeight()-BETTERY_BAR_SIZE;
			if (!oneChannelMode) {
				// Split surfaces start at full display width and half the usable height; for
				// example, 720 by 1280 gives 720 by 621, matching the stacked two-row layout.
				surfaceWidth = getDisplayWidth();
				surfaceHeight = (getDisplayHeight() - BETTERY_BAR_SIZE) / 2;

				if (SelectedDeviceInfor.max_ch == 4) {
					seletedLayout = linear4;
					surfaceParent4.setVisibility(View.VISIBLE);
				} else {
					seletedLayout = linear2;
					surfaceParent2.setVisibility(View.VISIBLE);
				}

				// New surfaces are built on every run, one per channel, and each id equals its
				// index so onTouch can map it.
				myView = new MySurfaceView[support_channel_size];

				for (int i=0;i<support_channel_size;i++) {
					myView[i] = new MySurfaceView(context, surfaceWidth, surfaceHeight, i, bitmap_scale_full);
					myView[i].SetIndex(i);
					myView[i].setId(i);
				}

				if (seletedLayout == null) {
					return;
				}

				Log.i("ftp2", "seletedLayout.length: " + seletedLayout.length);
				Log.i("ftp2", "support_channel_size_pos: " + support_channel_size_pos);
				// Fills each slot with the surface at the cursor, advancing and wrapping it; with
				// four slots and four channels and the cursor at 0, slot k receives surface k and
				// the cursor ends at 0 again.
				for ( int i = 0; i < seletedLayout.length; i++) {
					seletedLayout[i].removeAllViews();
					seletedLayout[i].addView(myView[support_channel_size_pos]);
					support_channel_size_pos++;
					if ( support_channel_size <= support_channel_size_pos) {
						support_channel_size_pos = 0;
					}
				}

				// Listeners go to every surface, whether or not it was placed in a slot.
				for ( int i = 0; i < support_channel_size; i++) {
					myView[i].setOnClickListener(LiveView.this);
					myView[i].setOnTouchListener(LiveView.this);
				}

				// For a two-channel device in landscape (width greater than usable height), both
				// surfaces move into the row slots at half width each; on 1280 by 720 each becomes
				// 640 by 682.
				if (SelectedDeviceInfor.max_ch == 2) {
					if (display.getWidth() > display.getHeight() - BETTERY_BAR_SIZE) {
						int resizeWidth = display.getWidth() / 2;
						int resizeHeight = display.getHeight() - BETTERY_BAR_SIZE;

						Log.d(TAG, "setLayoutHandler seletedLayout removeAllViews()");
						for ( int i = 0; i < support_channel_size; i++) {
							seletedLayout[i].removeAllViews();
							recycle(seletedLayout[i]);
							linear2_row[i].removeAllViews();
							linear2_row[i].addView(myView[i]);
						}
						surfaceParent2_row.setVisibility(View.VISIBLE);

						for ( int k = 0; k < support_channel_size; k++ ){
							if ( myView[k] != null ) {
								myView[k].setSurfaceSize(resizeWidth,
										resizeHeight);
								myView[k].SetIndex(k);
							} else {
								break;
							}
						}

					}
				}
			} else {
				// One-channel mode skips the grid and shows index 0 on the full-screen surface.
				playBackOneChannelSurface(0);
			}
		}
		
	};
		
	 /**
	  * Moves the full-screen surface to the next channel, wrapping past the last: with 4 channels,
	  * index 3 goes to 0. The new index is pushed to the native side before the single stream is
	  * requested, then copied to selected_split. A null surface does nothing.
	  */
	 public void fullScreenChannelUp(MySurfaceView v) {
         Log.i("16ch", "channel up start");
         if (v != null) {
             int idx = v.getIndex();
             if (support_channel_size - 1 <= idx) {
                 idx = 0;
             } else {
                 idx++;
             }
             v.setChannel(idx);
             setSelectSplit(idx);
             requestSelectStream();
             selected_split = idx;
         }
    }
	 
	 /**
	  * Mirror of fullScreenChannelUp: index 0 wraps to support_channel_size - 1, for example 3
	  * with four channels.
	  */
	 public void fullScreenChannelDown(MySurfaceView v) {
		 if (v != null) {
			 int idx = v.getIndex();
			 if (idx <= 0) {
				 idx = support_channel_size - 1;
			 } else {
				 idx--;
			 }

			 v.setChannel(idx);
			 setSelectSplit(idx);
			 requestSelectStream();
			 selected_split = idx;
		 }
	 }
	 
	 
	 /**
	  * The channel buttons act on tempFullSurface, which onTouch sets on an ACTION_DOWN on the
	  * full-screen surface; until then it is null and the buttons do nothing.
	  */
	 View.OnClickListener changeChannelOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.BTN_PRE_CHANNEL :
					fullScreenChannelDown(tempFullSurface);
					break;
				case R.id.BTN_NEXT_CHANNEL :
					fullScreenChannelUp(tempFullSurface);
					break;
				}
			}
		};
	 //FULL 스크린일때 프리뷰, 넥스트 분리 하기위한 변수
	 MySurfaceView tempFullSurface = null;

	 /** 마이크 녹음 시작/정지 */
	 View.OnClickListener micClick = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 Log.i("iums", "mic click");
			 Button btn = (Button) v;
			 // The toggle follows the shared static flag rather than per-button state, so the
			 // label matches whatever Recorder reports.
			 if (!Recorder.mIsRecording) {
				 micRecoder.startRecording();
				 btn.setText("stop");
			 } else {
				 micRecoder.stopRecording();
				 btn.setText("mic");
			 }
		 }
	 };

	 /**
	  * Runs before onCreate, so the worker is created and connected before any view exists; mode 0
	  * is playback and 1 is live, the same mapping onResume uses.
	  */
	 public LiveView() {
		 int playMode = 1;
		 if (ChannelSelect.plabackMode) {
			 Log.d(TAG, "Class PLAYTYPE_PLAYBACK!!!!!!!!!!!!!!!!");
			 playMode = 0;
		 }
		 mTcpCommunicationThread = new TcpCommunication(playMode);
		 Log.d(TAG, "Class deviceConnect!!!!!!!!!!!!!!!!");
		 deviceConnect(playMode);
	 }
	 
	 
	 /**장비에 따른 셋업이나 업데이트 기능이 사용 가능한 url주소를 구함*/
	 private String getWebSetupURL(int devce_type, int web_port) {
		 // The device type picks the URL form. Below 200 is model 1, using the web port and the
		 // client index page. 200 or above is model 2, using the port and the setup CGI path.
		 // Exactly 100 overrides to model 3, which has no port. For type 150 and port 80 the
		 // result uses ip:80 with the client page. A null IP gives "ERR".
		 String result = "";
		 int model = 0;

		 if (devce_type<200) {
			 model = 1;
		 } else if (devce_type>=200) {
			 model = 2;
		 }

		 if (devce_type == 100) {
			 model = 3;
		 }

		 StringBuffer tmpURL = new StringBuffer();
		 tmpURL.append("http://");

		 String tmpIP = SelectedDeviceInfor.ip;
		 if(tmpIP == null){
			 return "ERR";
		 }else{
			 switch (model) {
			 case 1:
				 tmpURL.append(tmpIP+":"+web_port+"/index.html?client");
				 result = tmpURL.toString();
				 break;
			 case 2:
				 tmpURL.append(tmpIP+":"+web_port+"/cgi-bin/websetup.cgi");
				 result = tmpURL.toString();
				 break;
			 case 3:
				 tmpURL.append(tmpIP+"/index.html?setup");
				 result = tmpURL.toString();
				 break;
			 default:
				 result = "ERR";
				 break;
			 }
			 return result;	
		 }
	 }
	 

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // requestWindowFeature has to come before setContentView, which follows further down.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 
		 context = this;
		 // Marks the app as running in a static flag of GCMIntentService.
		 GCMIntentService.app_is_run = true;

		 // When the package name contains this substring, surfaces are created with
		 // bitmap_scale_full set.
		 if(this.getPackageName().indexOf("vdvr") != -1){
			 Log.i("cs", "OEM_APP : vDVR-Client");
			 bitmap_scale_full = true;
		 }
		 /** 화면 크기 구하기*/
		 DisplayMetrics metrics = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 screenWidth = metrics.widthPixels;
		 screenHeight = metrics.heightPixels;
		 DIP = metrics.densityDpi;

		 Log.i("ji", "screenWidth : " + screenWidth);
		 Log.i("ji", "screenHeight : " + screenHeight);
		 Log.i("ji", "DIP : " + DIP);

		 setTenMinChekerEnable(ChannelSelect.ten_min_cheker);
		 mPm  = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	     // This full wake lock keeps the screen on while viewing. onResume acquires it, and onPause
	     // releases it only if it is held.
	     mWakeLock = mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "hard_WakeAlways");
	     
	     wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		 
		 display = wm.getDefaultDisplay();
		 orientation = display.getOrientation();
		 setContentView(R.layout.liveview);
		 ptz_screenShot = (Button) findViewById(R.id.ptz_screenshot);
		 
		 titleImage = (ImageView) findViewById(R.id.title_live);
		 titleImage.setVisibility(View.GONE);
		 
		 fullScreenLinear = (LinearLayout) findViewById(R.id.fullscreenlinear);
		 slid = (SlidingDrawer) findViewById(R.id.sliding);
		 slidHandle = (Button) findViewById(R.id.handle);

		 timeLabel_port = (TextView) findViewById(R.id.timeLable_port);
		 timeLabel_port2 = (TextView) findViewById(R.id.timeLable_port2);
		 fpsLabel_port = (TextView) findViewById(R.id.fpsLabel_port);
		 fpsLabel_port.setVisibility(View.GONE);
		 
		 connectProgress = (ProgressBar) findViewById(R.id.connectProgress);

		 surfaceParent2 = (LinearLayout) findViewById(R.id.surface2);
		 surfaceParent4 = (LinearLayout) findViewById(R.id.surface4);

		// Both grid parents stay hidden until setLayoutHandler reveals the one matching the
		// channel count.
		surfaceParent2.setVisibility(View.INVISIBLE);
		surfaceParent4.setVisibility(View.INVISIBLE);

		frameSplit = (FrameLayout) findViewById(R.id.framesplit);
		channelChangeLayout = (LinearLayout) findViewById(R.id.CHANNEL_MOVE_LAYOUT);
		preChannel = (Button) findViewById(R.id.BTN_PRE_CHANNEL);
		nextChannel = (Button) findViewById(R.id.BTN_NEXT_CHANNEL);
		channelChangeLayout.setVisibility(View.GONE);
		nextChannel.setOnClickListener(changeChannelOnClick);
		preChannel.setOnClickListener(changeChannelOnClick);

		timeLabel_port.setTextColor(Color.WHITE);
		fpsLabel_port.setTextColor(Color.WHITE);

		btnMic = (Button) findViewById(R.id.BTN_MIC);
		btnMic.setOnClickListener(micClick);
		
		micRecoder = new Recorder();

		int[] surID2 = { R.id.sur2_1, R.id.sur2_2};
		int[] surID4 = {R.id.sur4_1, R.id.sur4_2, R.id.sur4_3, R.id.sur4_4};

		/*
		 *  heap이 60MB 미만일 경우 playBack 모드 시, 또는 ONE_CHANNEL_MODE일 경우 1채널로 되도록 함.
		 */
		long memorySize = (Runtime.getRuntime().maxMemory()/1048576 );
		Log.i("heap", "Heap size = " + memorySize  + " MB" );

		// && binds tighter than ||, so one-channel mode is (small heap and playback) or
		// ONE_CHANNEL_MODE; a 48 MB heap in live mode keeps the grid. maxMemory divided by 1048576
		// gives whole megabytes, rounded down.
		if ( memorySize < 60 && ChannelSelect.plabackMode || ChannelSelect.ONE_CHANNEL_MODE ) {
			oneChannelMode = true;
		}

		for (int i = 0; i < surID2.length; i++) {
			linear2[i] = (LinearLayout) findViewById(surID2[i]);
		}

		for (int i = 0; i < surID4.length; i++) {
			linear4[i] = (LinearLayout) findViewById(surID4[i]);
		}

		surfaceParent2_row = (LinearLayout) findViewById(R.id.surface2_row);
		surfaceParent2_row.setVisibility(View.INVISIBLE);
		linear2_row[0] = (LinearLayout) findViewById(R.id.sur2_row_1);
		linear2_row[1] = (LinearLayout) findViewById(R.id.sur2_row_2);
		zoomParent = (RelativeLayout) findViewById(R.id.zoom_parent);

		// The channel count comes from the device info, so myView and every split loop use max_ch
		// entries.
		support_channel_size = SelectedDeviceInfor.max_ch;

		if (ChannelSelect.plabackMode){
			zoomParent.setVisibility(View.GONE);
		}
		
		connectProgress.setVisibility(View.VISIBLE);
		tv_statusMessage = (TextView) findViewById(R.id.status_message);
		// 86400000 ms is 24 hours, ticking every 1000 ms. The timer is started in onResume and
		// cancelled in onPause.
		statusTimer = new CountDownTimer(86400000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Polled once a second. Codes 1 and 2 show the spinner. Code 0 means connected and
				// shows a blank message. Code 3 uses a smaller text size. Codes 100 to 105 each
				// map to their own message. Any other code shows a blank message.
				int netState = getNetworkStatus();
				if (netState == 1 || netState == 2) {
					connectProgress.setVisibility(View.VISIBLE);
				} else {
					connectProgress.setVisibility(View.INVISIBLE);
				}

				switch(netState){
				case 0:
					setStatusMessage(Color.WHITE, 20, " ");
					break;
				case 1:
					setStatusMessage(Color.WHITE, 20, getResources().getString(R.string.CONNECT_STATUS_MSG_1));
					break;
				case 2:
					setStatusMessage(Color.WHITE, 20, getResources().getString(R.string.CONNECT_STATUS_MSG_2));
					break;
				case 3:
					setStatusMessage(Color.WHITE, 16, getResources().getString(R.string.CONNECT_STATUS_MSG_3));
					break;
				case 100:
					setStatusMessage(Color.WHITE, 20, getResources().getString(R.string.CONNECT_STATUS_MSG_4));
					break;
				case 101:
					setStatusMessage(Color.WHITE, 20, getResources().getString(R.string.CONNECT_STATUS_MSG_5));
					break;
				case 102:
					setStatusMessage(Color.WHITE, 20, getResources().getString(R.string.CONNECT_STATUS_MSG_6));
					break;
				case 103:
					setStatusMessage(Color.WHITE, 20, getResources().getString(R.string.CONNECT_STATUS_MSG_7));
					break;
				case 104:
					setStatusMessage(Color.WHITE, 20, getResources().getString(R.string.CONNECT_STATUS_MSG_8));
					break;
				case 105:
					setStatusMessage(Color.WHITE, 20, getResources().getString(R.string.CONNECT_STATUS_MSG_9));
					break;
				default:
					setStatusMessage(Color.WHITE, 20, " ");
					break;
				}
			
				// DVR타임 구하기
				if(netState == 0){
					String dvrTime = getCaptureFileNameforDvrTime();
					getDvrModel();
					if(dvrTime.equals("")){
						timeLabel_port.setText("----/--/--");
						timeLabel_port2.setText("--:--:--");
					}else{
						String s_date = dvrTime.substring(0, 10);
						String s_time = dvrTime.substring(11, 19);
						timeLabel_port.setText(s_date);
						timeLabel_port2.setText(s_time);
					}
				}
				
				// drawCount is read and then zeroed on every tick, so with the 1000 ms interval
				// the label shows frames drawn in the last second. Full-screen mode reads the
				// full-screen surface, otherwise the selected split; a missing surface lands in
				// the catch and shows 0.
				if(netState == 0){
					try{
						int fps;
						if(!SelectedDeviceInfor.fullscreenMode){
							fps = myView[selected_split].drawCount;
						}else{
							fps = fullScreenSurface.drawCount;
						}
						fpsLabel_port.setText("FPS : "+fps);
						if(myView != null){
							for (int i=0;i<myView.length;i++) {
								myView[i].drawCount = 0;
			        		}
						}
						if(fullScreenSurface != null){
							fullScreenSurface.drawCount = 0;
						}
					}catch(NullPointerException nexcep){
						fpsLabel_port.setText("FPS : "+0);
					}
				}
			}

			@Override
			public void onFinish() {
			}
			
		};
		// Restores the split index the native side last recorded.
		selected_split = getSelectSplit();
		mGestureDetector = new GestureDetector(this, new SimpleGestureListener());
		// A null screenshot button from the layout lookup is ignored here.
		try{
			ptz_screenShot.setOnClickListener(this);
		}catch(NullPointerException npexcep){
			
		}
		
		fullScreenLinear.setVisibility(View.INVISIBLE);
		Log.i("cs", "=================LiveView.onCreate()");
		// The handle switches between its two drawables as the drawer opens and closes.
		slid.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				slidHandle.setBackgroundResource(R.drawable.ptz_slid_port_down);
			}
		});
		slid.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				slidHandle.setBackgroundResource(R.drawable.ptz_slid_port_up);
				
			}
			
		});
	}




	/**playback mode*/
	public void playBackMode() {
		getPlayBackDateIns();
		Log.i("cs", "=====getDate + " + pbDate.getYear());

	}

	/**
	 * pbDate is overwritten either way, so it becomes null when the extra is absent.
	 */
	private boolean getPlayBackDateIns() {
		/*
		*  PlayBackDate가 수신 되지 않을 경우 false 반환.
		* */
		Bundle data = getIntent().getExtras();
		pbDate = data.getParcelable("PlayBackDate");

		if ( pbDate == null )
			return false;

		return true;
	}

	/**
	 * Queries the default display on each call, so the value follows the current rotation.
	 */
	public int getDisplayWidth() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		return dis.getWidth();
	}
	
	public int getDisplayHeight() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		return dis.getHeight();
	}
	
	/** 네트워크 접속 시도 */
	@Override
	protected void onResume() {
		// Order matters: reconnect if paused before, request the quad stream, start the status
		// poll and wake lock, read the playback date in playback mode, and only then queue the
		// layout build, which runs after this method returns.
		super.onResume();

		int playMode;

		if (ChannelSelect.plabackMode) {
			Log.d(TAG, "onResume ChannelSelect.plabackMode");
			playMode = 0;
		} else {
			playMode = 1;
		}
		if (!isConnected) {
			Log.d(TAG, "onResume deviceConnect!!!!!!!!!!!!!!!!");
			deviceConnect(playMode);
		}

		requestQuadStream();
		statusTimer.start();
		mWakeLock.acquire();
		Log.i("cs", "=================LiveView.onResume()");
		if (ChannelSelect.plabackMode) {
			Log.i("cs", "=================LiveView.onResume()");
			playBackMode();
		}

		setLayoutHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Called on every tick, even with unchanged text; invalidate forces a redraw.
	 */
	public void setStatusMessage(int textColor, int textSize, String msg){
		tv_statusMessage.setTextColor(textColor);
		tv_statusMessage.setTextSize(textSize);
		tv_statusMessage.setText(msg);
		tv_statusMessage.invalidate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

		// Resizes the existing surfaces to the new display size without rebuilding them.
		setSurfaceSize();
	}

	/**
	 * Recomputes surface sizes for the current display and moves two-channel surfaces between the
	 * stacked and row slots. It does nothing for the grid until setLayoutHandler has set
	 * seletedLayout, and it stops at the first null surface. A built full-screen surface gets the
	 * full usable size and has its scale and translation reset.
	 */
	public void setSurfaceSize() {

			int resizeWidth = 0;
			int resizeHeight = 0;
			if ( !oneChannelMode ) {
				if(seletedLayout == null){
					return;
				}

				if ( SelectedDeviceInfor.max_ch == 2 ) {
					// Landscape two-channel: 1280 by 720 gives two 640 by 682 surfaces side by
					// side; portrait 720 by 1280 gives two 720 by 621 surfaces stacked.
					if ( display.getWidth() > display.getHeight() - BETTERY_BAR_SIZE ) {
						resizeWidth = display.getWidth() / 2;
						resizeHeight = display.getHeight() - BETTERY_BAR_SIZE;

						Log.d(TAG, "setSurfaceSize seletedLayout removeAllViews()");
						for ( int i = 0; i < support_channel_size; i++) {
							seletedLayout[i].removeAllViews();
							recycle(seletedLayout[i]);
							linear2_row[i].addView(myView[i]);
						}
						surfaceParent2_row.setVisibility(View.VISIBLE);

					} else {
						resizeWidth = display.getWidth();
						resizeHeight = (display.getHeight() - BETTERY_BAR_SIZE) / 2;
						Log.d(TAG, "setSurfaceSize linear2_row removeAllViews()");
						for (int i = 0; i < support_channel_size; i++) {
							linear2_row[i].removeAllViews();
							recycle(linear2_row[i]);
							seletedLayout[i].addView(myView[i]);
						}
						surfaceParent2_row.setVisibility(View.INVISIBLE);
					}
				} else {
					// As in setLayoutHandler: full width and half of the usable height.
					resizeWidth = display.getWidth();
					resizeHeight = (display.getHeight() - BETTERY_BAR_SIZE) / 2;
				}
				for (int k = 0; k < support_channel_size; k++) {

					if (myView[k] != null) {
						myView[k].setSurfaceSize(resizeWidth,
								resizeHeight);
						myView[k].SetIndex(k);
					} else {
						return;
					}
				}
			}
			if(fullScreenSurface != null){
				surfaceFullScreenWidth = display.getWidth();
				surfaceFullScreenHeight = display.getHeight()-BETTERY_BAR_SIZE;
				fullScreenSurface.setSurfaceSize(display.getWidth(), display.getHeight()-BETTERY_BAR_SIZE);
				fullScreenSurface.resetScaleAndTranselate();
			}
	}

	
	@Override
	public void onBackPressed() {
		// Back asks for confirmation; only OK finishes the activity, which leads through onPause
		// and the disconnect.
		new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name)
		.setMessage(context.getResources().getString(R.string.DISCONNECT_QUESTION))
		.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		})
		.setNegativeButton(context.getResources().getString(R.string.CANCEL), null).show();
	}

	/** 연결 해제 */
	@Override
	protected void onPause() {
		super.onPause();

		// Stops the status poll and records the native split before disconnecting; removing
		// message 0 keeps a queued layout build from running on a paused screen.
		statusTimer.cancel();
		 selected_split = getSelectSplit();

		setLayoutHandler.removeMessages(0);
		deviceDisConnect();
		// The loop guard checks myView on each pass, so a pause before any layout build skips the
		// loop.
		for(int i=0;myView != null && i<support_channel_size;i++){
			myView[i].setVisibility(View.GONE);
		}
		if(mWakeLock.isHeld()){
			Log.d(TAG, "mWakeLock is Held");
			mWakeLock.release();
		}
		Log.i("cs", "===LiveView OnPause()");
		// Full-screen state is cleared, and the next resume rebuilds the grid.
		SelectedDeviceInfor.fullscreenMode = false;
		if(micRecoder != null && Recorder.mIsRecording){
			micRecoder.stopRecording();
		}
	}

	/**
	 * Used in one-channel mode. It hides the grid and builds the full-screen surface on first use,
	 * with touch and click listeners. It gives the surface the requested index and id
	 * FULL_SCREEN_PARAM, requests the single stream and sets full-screen mode. It always returns
	 * true.
	 */
	public boolean playBackOneChannelSurface(int viewNum) {

		frameSplit.setVisibility(View.INVISIBLE);
		surfaceFullScreenWidth = display.getWidth();
		surfaceFullScreenHeight = display.getHeight()-BETTERY_BAR_SIZE;
		if(fullScreenSurface == null){
			fullScreenSurface = new MySurfaceView(this, surfaceFullScreenWidth, surfaceFullScreenHeight, viewNum, bitmap_scale_full);
			fullScreenSurface.setOnTouchListener(this);
			fullScreenSurface.setOnClickListener(this);
		}

		Log.i("16ch", "fullscreen View Index : "+viewNum);
		fullScreenSurface.SetIndex(viewNum);
		fullScreenLinear.setVisibility(View.VISIBLE);
		fullScreenSurface.setId(FULL_SCREEN_PARAM);
		// On a resume the reused surface is still in the layout: it leaves before it is added again.
		fullScreenLinear.removeAllViews();
		fullScreenLinear.addView(fullScreenSurface);
		requestSelectStream();
		SelectedDeviceInfor.fullscreenMode = true;

		return true;
	}
	
	/**
	 * Switches from the grid to one channel. It pauses the worker's track, hides the grid and
	 * every split surface, and clears and recycles the old full-screen content. It then adds the
	 * surface for viewNum, built once and reused, and requests the single stream. It always
	 * returns true, which onDoubleTapEvent stores as the full-screen flag.
	 */
	public Boolean fullScreenSurfaceAdd(int viewNum){
		Log.w("iums", "fullscreen add start");
		if(mTcpCommunicationThread != null){
			Log.w("iums", "mTcpCommunicationThread trackPause");
			mTcpCommunicationThread.trackPause();
		}
		Log.i("16ch", "fullScreenADD");
		frameSplit.setVisibility(View.INVISIBLE);
		Log.d(TAG, "support_channel_size : " + support_channel_size);
		// Expects myView to be built with support_channel_size entries.
		for(int i=0; i < support_channel_size; i++){
			Log.d(TAG, "view " + i + "is gone !!!!!!!!!!!");
			myView[i].setVisibility(View.GONE);
		}
		if(fullScreenLinear.getChildCount() > 0){
			Log.d(TAG, "fullScreenLinear.removeAllViews() !!!!!!!!!!!");
			fullScreenLinear.removeAllViews();
			recycle(fullScreenLinear);
		}

		surfaceFullScreenWidth = display.getWidth();
		surfaceFullScreenHeight = display.getHeight()-BETTERY_BAR_SIZE;

		if(fullScreenSurface == null){
			Log.d(TAG, "fullScreenSurface = null");
			fullScreenSurface = new MySurfaceView(this, surfaceFullScreenWidth, surfaceFullScreenHeight, viewNum, bitmap_scale_full);
			fullScreenSurface.setOnTouchListener(this);
			fullScreenSurface.setOnClickListener(this);
		}
		Log.i("16ch", "fullscreen View Index : "+viewNum);
		fullScreenSurface.SetIndex(viewNum);
		fullScreenLinear.setVisibility(View.VISIBLE);
		fullScreenSurface.setId(FULL_SCREEN_PARAM);
		fullScreenLinear.addView(fullScreenSurface);
		requestSelectStream();
		Log.w("iums", "fullscreen add stop");
		return true;
		
	}
	
	/**
	 * Reverse of fullScreenSurfaceAdd: resets zoom state, pauses the track, empties and hides the
	 * container, shows the grid again and requests the quad stream. It returns false so the
	 * caller's assignment clears the full-screen flag.
	 */
	public boolean fullScreenSurfaceRemove(){
		if(fullScreenSurface != null)
			fullScreenSurface.resetScaleAndTranselate();
		if(mTcpCommunicationThread != null){
			mTcpCommunicationThread.trackPause();
		}
		fullScreenLinear.setVisibility(View.INVISIBLE);
		if(fullScreenLinear.getChildCount() > 0){
			fullScreenLinear.removeAllViews();
			recycle(fullScreenLinear);
		}
		for(int i=0;i<support_channel_size;i++){
			myView[i].setVisibility(View.VISIBLE);
		}
		frameSplit.setVisibility(View.VISIBLE);
		requestQuadStream();
		System.gc();
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On ACTION_DOWN the view id selects a split (0 to 15) or marks the full-screen surface
		// and remembers it for the channel buttons.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			switch(v.getId()){
			case SCREEN_1:
				screenTouchParam = SCREEN_1;
				break;
			case SCREEN_2:
				screenTouchParam = SCREEN_2;
				break;
			case SCREEN_3:
				screenTouchParam = SCREEN_3;
				break;
			case SCREEN_4:
				screenTouchParam = SCREEN_4;
				break;
			case SCREEN_5:
				screenTouchParam = SCREEN_5;
				break;
			case SCREEN_6:
				screenTouchParam = SCREEN_6;
				break;
			case SCREEN_7:
				screenTouchParam = SCREEN_7;
				break;
			case SCREEN_8:
				screenTouchParam = SCREEN_8;
				break;
			case SCREEN_9:
				screenTouchParam = SCREEN_9;
				break;
			case SCREEN_10:
				screenTouchParam = SCREEN_10;
				break;
			case SCREEN_11:
				screenTouchParam = SCREEN_11;
				break;
			case SCREEN_12:
				screenTouchParam = SCREEN_12;
				break;
			case SCREEN_13:
				screenTouchParam = SCREEN_13;
				break;
			case SCREEN_14:
				screenTouchParam = SCREEN_14;
				break;
			case SCREEN_15:
				screenTouchParam = SCREEN_15;
				break;
			case SCREEN_16:
				screenTouchParam = SCREEN_16;
				break;
			case FULL_SCREEN_PARAM:
				screenTouchParam = FULL_SCREEN_PARAM;
				tempFullSurface = (MySurfaceView) v;
				break;
			}
			// When ptz_KeyParam is set, ptzControl goes out with speed 0 for the split selected
			// before this touch moves the selection.
			if(ptz_KeyParam != -1) ptzControl(selected_split, ptz_KeyParam, 0);
			// Set when this DOWN lands on the split already selected. Within a double tap, the
			// first DOWN selects the split, so the second DOWN finds it selected and sets the flag
			// that onDoubleTapEvent checks.
			if(screenTouchParam != -1 && screenTouchParam != FULL_SCREEN_PARAM){
				if(selected_split == screenTouchParam){
					dbTabAvailable = true;
				}else{
					dbTabAvailable = false;
				}
				selected_split = screenTouchParam;
				setSelectSplit(selected_split);
				Log.i("cs", "==============screenTouchParam=="+screenTouchParam);
			}
		
			Log.i("cs", "=====touch down");
		}
		// ACTION_UP on any surface returns screenTouchParam to -1.
		if(event.getAction() == MotionEvent.ACTION_UP){
			switch(v.getId()){
			case SCREEN_1:
			case SCREEN_2:
			case SCREEN_3:
			case SCREEN_4:
			case SCREEN_5:
			case SCREEN_6:
			case SCREEN_7:
			case SCREEN_8:
			case SCREEN_9:
			case SCREEN_10:
			case SCREEN_11:
			case SCREEN_12:
			case SCREEN_13:
			case SCREEN_14:
			case SCREEN_15:
			case SCREEN_16:
			case FULL_SCREEN_PARAM:
				if(screenTouchParam != -1){
					screenTouchParam = -1;
				}
				Log.i("cs", "==============surfaceTouchUp");
				break;
			}
			
			Log.i("cs", "=====touch up");
		}
		// The detector sees each event after the fields above are updated, so onDoubleTapEvent on
		// the second DOWN reads this touch's screenTouchParam.
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Created in onCreate; onTouch forwards every touch on a surface to it.
	 */
	private GestureDetector mGestureDetector;
	/** 더블탭으로 전체화면 전환, 싱글탭으로 채널 이동 레이아웃 표시 */
	private class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener{
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// Acts on the second DOWN of a double tap. Outside one-channel mode, an armed split
			// surface goes full screen, and the full-screen surface returns to the grid and hides
			// the channel buttons. In one-channel mode the double tap only reruns setSurfaceSize,
			// which resets the full-screen surface's scale.
			if(e.getAction() == MotionEvent.ACTION_DOWN){
				if(screenTouchParam != -1 && screenTouchParam != FULL_SCREEN_PARAM && !oneChannelMode){
					if(dbTabAvailable){
						SelectedDeviceInfor.fullscreenMode = fullScreenSurfaceAdd(selected_split);
						
					}
				}
				if(screenTouchParam == FULL_SCREEN_PARAM && !oneChannelMode){
					SelectedDeviceInfor.fullscreenMode = fullScreenSurfaceRemove();
					if(channelChangeLayout.getVisibility() != View.GONE){
						channelChangeLayout.setVisibility(View.GONE);
					}
				}
				if ( oneChannelMode ) {
					setSurfaceSize();
				}
				
			}
			return super.onDoubleTapEvent(e);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.i("16ch", "screenTouchParam : "+screenTouchParam);
			// A single tap toggles the channel buttons only in live full-screen view.
			// onSingleTapConfirmed fires after ACTION_UP, so screenTouchParam is already -1 when
			// logged.
			if(SelectedDeviceInfor.fullscreenMode && !ChannelSelect.plabackMode && !oneChannelMode){
				if(channelChangeLayout.getVisibility() == View.GONE){
					channelChangeLayout.setVisibility(View.VISIBLE);
				}else{
					channelChangeLayout.setVisibility(View.GONE);
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns -1 when the external storage state is MEDIA_SHARED, -2 when the target surface is
	 * missing, and 1 after capturing the full-screen surface or the selected split.
	 */
	public int screenShot(){
		String status = Environment.getExternalStorageState();
		Log.i("cs", "screen Shot status : "+status);
		if(status.equals(Environment.MEDIA_SHARED)){
			return -1;
		}else{
			if(!SelectedDeviceInfor.fullscreenMode){
				try {
					myView[selected_split].capture();
				} catch (NullPointerException e) {
					return -2;
				}
			}else{
				try{
					fullScreenSurface.capture();
				}catch(NullPointerException e){
					return -2;
				}
			}
		}
		return 1;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ptz_screenshot:
			// Only -1 produces a message; -2 passes silently.
			if(screenShot() == -1){
				Toast.makeText(this, getResources().getString(R.string.SDCARD_UNMOUNT), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the one onOptionsItemSelected handles.
		menu.add(0, 1, 0, R.string.REMOTE_SETUP);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		/** 여기서부터 메뉴 버튼별 정의 */
		case 1:
			// 원격 설정 화면으로 전환
			int web_port = getWebPort();
			int device_type = getDeviceType();
			Log.i("remote_set", "web_port : "+web_port);
			Log.i("remote_set", "Device_type : "+device_type);
			// A zero port or device type from the native side, or an "ERR" URL, leaves the menu
			// without opening the remote setup screen.
			if(web_port != 0 && device_type != 0){
				String URL = getWebSetupURL(device_type, web_port);
				if("ERR".equals(URL)){
					
				}else{
					Log.i("remote_set", "REMOTE_URL :" +URL);
					Intent i = new Intent(LiveView.this, RemoteSetup.class);
					i.putExtra("REMOTE_URL", URL);
					startActivity(i);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Turns the device's epoch seconds into a GMT string: appending "000" makes milliseconds, so 5
	 * seconds becomes 5000. Years of 1970 or earlier and 2038 or later give an empty string. Zero
	 * seconds formats to the epoch year and shows dashes. A negative count also parses and falls
	 * in the rejected range.
	 */
	private String getCaptureFileNameforDvrTime(){
		String rDate = "";
		/*dvr에서 가져온 epoch 타임 millisecond로 변경해야함*/
		int sec = getDvrSeconds();
		String s = sec+"000";
		long time = Long.parseLong(s);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
		sdf.setTimeZone(TimeZone.getTimeZone("GMT")); //gmt+0:00으로 설정
		rDate = sdf.format(new Date(time));
		if(Integer.parseInt(rDate.substring(0, 4)) <= 1970 || Integer.parseInt(rDate.substring(0, 4)) >= 2038){
			Log.i("cs", "ERR_YEAR!!!!!!!!!!!!!!!!!!!"+"  YEAR :" +rDate.substring(0, 4));
			rDate = "";
		}
		return rDate;
	}

	/** 접속 시작 */
	public void deviceConnect(int playMode) {
		Log.d(TAG, "device connect!!!!!!!!!!");
		// Sets isConnected before the null check, so it is true even without a worker.
		isConnected = true;
	
		if (mTcpCommunicationThread != null) {
			Log.i("live", "ip: " + SelectedDeviceInfor.ip + ", port: " + SelectedDeviceInfor.port + ", id: " + SelectedDeviceInfor.id);
			mTcpCommunicationThread.SetConnectInfo(SelectedDeviceInfor.ip, SelectedDeviceInfor.port, SelectedDeviceInfor.id, SelectedDeviceInfor.pass);	 
		 // All MAX_CHANNEL_SIZE channel slots are configured, whatever max_ch is, and the mask
		 // sets a bit for each.
		 for(int i=0;i<MAX_CHANNEL_SIZE;i++){
			// SelectedDeviceInfor.ch must hold at least MAX_CHANNEL_SIZE entries; a shorter array
			// throws ArrayIndexOutOfBoundsException.
			mTcpCommunicationThread.SetSelectChannel(i, SelectedDeviceInfor.ch[i]);
		 }
		 setBitMask(MAX_CHANNEL_SIZE);
		 mTcpCommunicationThread.Start();
		}
	}

	/**
	 * The mask goes to the worker before Start, which deviceConnect calls right after.
	 */
	private void setBitMask(int max_vd) {
		Bitmask bitmask = new Bitmask();

		for (int k = 0; k < max_vd; k++) {
			bitmask.SetBit(k, true);
		}
		mTcpCommunicationThread.setMask(bitmask.mask);
	}

	/** 연결 해제 */
	public void deviceDisConnect() {
		Log.d(TAG, "device DisConnect!!!!!!!!!!");
		// Clearing the flag is what makes the next onResume reconnect.
		isConnected = false;
		if (mTcpCommunicationThread != null) {
			mTcpCommunicationThread.Stop();
		}
	}

	/**
	 * Any exception from Utils.recursiveRecycle is printed and swallowed, so the layout change
	 * carries on.
	 */
	private void recycle(View AttachView) {
		try {
			Utils.recursiveRecycle(AttachView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Implemented natively. Touches and the channel buttons write the selected split through
	 * setSelectSplit, and onCreate and onPause read it back through getSelectSplit.
	 */
	private native int setSelectSplit(int split);
	private native int getSelectSplit();

	/**
	 * requestSelectStream follows each switch to one channel, and requestQuadStream each return to
	 * the grid and each resume.
	 */
	private native int requestSelectStream();
	private native int requestQuadStream();
	
	private native int ptzControl(int channel, int ptz_cmd, int speed);
	private native int playBackControl(int cmd);
	
	private native int getDeviceType();
	private native int getWebPort();
	private native int getDvrSeconds();
	private native String getDvrModel();
	private native int setTenMinChekerEnable(boolean enable); //10분 체커 기능
	/**
	 * Polled by the status timer every second; its return code selects the status text and whether
	 * the time and FPS update.
	 */
	private native int getNetworkStatus();
	
}
