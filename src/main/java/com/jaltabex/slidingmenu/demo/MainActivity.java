/*
 * Runs the main screen of a Bluetooth LE app as a sliding-menu activity. On first use it shows a
 * login page; otherwise it binds BluetoothLeService, connects to a stored device address and shows
 * a fragment for that device's type. The device name and address come from intent extras or from
 * the FIRST_LOGIN_SETTING preferences, and the alias and device mode come from the shared
 * SHConfig. GATT broadcasts arrive in mGattUpdateReceiver: connection changes go to
 * updateNewState, service discovery turns on notifications, and data packets go to displayData.
 * displayData passes each packet to the current fragment and, while isStart is true, reads the
 * packet layout to detect the device type, swap fragments and save the mode.
 */
package com.jaltabex.slidingmenu.demo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.jaltabex.slidingmenu.bluetooth.le.BluetoothLeService;
import com.jaltabex.slidingmenu.bluetooth.le.CHexConver;
import com.jaltabex.slidingmenu.bluetooth.le.DeviceScanActivity1;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.crash.ExitAppUtils;
import com.jaltabex.slidingmenu.demo.crash.SHConfig;
import com.jaltabex.slidingmenu.demo.data.BLEDevice;
import com.jaltabex.slidingmenu.demo.fragment.LeftFragment;
import com.jaltabex.slidingmenu.demo.fragment.LoginFragment;
import com.jaltabex.slidingmenu.demo.fragment.Main2225AFragment;
import com.jaltabex.slidingmenu.demo.fragment.Main450bFragment;
import com.jaltabex.slidingmenu.demo.fragment.Main6252AFragment;
import com.jaltabex.slidingmenu.demo.fragment.Main6612DFragment;
import com.jaltabex.slidingmenu.demo.fragment.Main8238Fragment;
import com.jaltabex.slidingmenu.demo.fragment.MainC052Fragment;
import com.jaltabex.slidingmenu.demo.fragment.MainFragment;
import com.jaltabex.slidingmenu.demo.fragment.MainMS2225AFragment;
import com.jaltabex.slidingmenu.demo.fragment.MainMS6252DFragment;
import com.jaltabex.slidingmenu.demo.fragment.MainMS6612DFragment;
import com.jaltabex.slidingmenu.utils.Lg;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The content frame holds one fragment at a time, and the left menu holds LeftFragment.
 * updateNewState and onCharacteristicChanged dispatch on the runtime class of mContent, so a new
 * device fragment must be added to both methods as well as to the selection code.
 */
public class MainActivity extends SlidingFragmentActivity implements
		View.OnClickListener {
	private final static String TAG = "MainActivity";

	/**
	 * The fragment now in the content frame. It is set by switchConent or restored from saved
	 * state, and it is null until one of those runs.
	 */
	private Fragment mContent;
	/**
	 * Compared by exact string match against the lowercase form that UUID.toString returns for
	 * each discovered characteristic.
	 */
	private static final String UUID_READ_DATA = "0000ffb2-0000-1000-8000-00805f9b34fb";
	private ImageView topButton, connectButton, settingButton;
	private TextView topTextView;
	private String mDeviceName;
	private String mDeviceAddress;
	private TextView mConnectionState;
	private TextView mDataField;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private static final boolean D = true;
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_PERMISSIONS_CODE = 100;
	private TimerTask task;
	private Timer timer = new Timer();
	List<byte[]> writeData = new ArrayList<byte[]>();

	/**
	 * Device type key. It stays empty until it is read from SHConfig or detected from a packet,
	 * and initSource shows no device fragment for an empty or unlisted value.
	 */
	private String deviceMode = "";
	/**
	 * True while the device type is still unknown. displayData only detects a type and switches
	 * fragments while this is true, and the selection paths in this class set it false.
	 */
	private Boolean isStart = true;
	/**
	 * Set by the connect and disconnect broadcasts and read by updateTitle to pick the title
	 * suffix.
	 */
	private boolean mConnected = false;
	private String mAliasName;
	private SHConfig shConfig;
	public boolean mDiscoverService = false;
	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	/**
	 * True until a device has been chosen. While true, the activity shows the login page, never
	 * binds the service, and skips the receiver and binding cleanup in onDestroy.
	 */
	private Boolean first = true;
	/** 记录第一次进入app和退出时断开连接的标志位（true:表示连接；false:表示断开   默认为false） */
	private Boolean mDeviceState = false;

	/**
	 * Checked only on API 23 and above, and only the permissions that are still denied are
	 * requested.
	 */
	private String[] PRE_REQUIRED_PERMISSIONS = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION,
		android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
		android.Manifest.permission.READ_EXTERNAL_STORAGE,
		android.Manifest.permission.BLUETOOTH
	};

	// 更新当前设备的联接状态,已经在指定的连接页面
	public void updateNewState(boolean state) {
		// Content of any type not listed here, including LoginFragment or a null mContent, gets no
		// state callback, because instanceof is false for null.
		if (mContent instanceof MainFragment) {
			
			Log.e(TAG, "MainFragment::");
			((MainFragment) mContent).onStateChanged(state);
		} else if (mContent instanceof Main450bFragment) {
			Log.e(TAG, "Main450bFragment::");
			((Main450bFragment) mContent).onStateChanged(state);
		} else if (mContent instanceof MainC052Fragment) {
			Log.e(TAG, "MainC052Fragment::");
			((MainC052Fragment) mContent).onStateChanged(state);
		} else if (mContent instanceof Main8238Fragment) {
			Log.e(TAG, "Main8238Fragment::");
			((Main8238Fragment) mContent).onStateChanged(state);
		} else if (mContent instanceof Main2225AFragment) {
			Log.e(TAG, "Main2225AFragment::");
			((Main2225AFragment) mContent).onStateChanged(state);
		} else if (mContent instanceof Main6252AFragment) {
			Log.e(TAG, "Main6252AFragment::");
			((Main6252AFragment) mContent).onStateChanged(state);
		} else if (mContent instanceof Main6612DFragment) {
			Log.e(TAG, "Main6612DFragment::");
			((Main6612DFragment) mContent).onStateChanged(state);
		} else if (mContent instanceof MainMS2225AFragment) {
			((MainMS2225AFragment) mContent).onStateChanged(state);
		} else if (mContent instanceof MainMS6252DFragment) {
			((MainMS6252DFragment) mContent).onStateChanged(state);
		} else if (mContent instanceof MainMS6612DFragment) {
			((MainMS6612DFragment) mContent).onStateChanged(state);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this call comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Restores mContent from saved state before initSource has a chance to replace it.
		initSlidingMenu(savedInstanceState);

		ExitAppUtils.getInstance().addActivity(this);
		Lg.d("MainActivityhhh");
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra("DEVICE_NAME");
		mDeviceAddress = intent
				.getStringExtra("DEVICE_ADDRESS");

		// A missing extra defaults to true, so a launch without extras takes the preference path.
		Boolean befirst = intent.getBooleanExtra("FIRST_USE", true);

		// With FIRST_USE true, the name and address just read from the intent are overwritten by
		// the stored values, and first takes the stored FIRST value, which is true if nothing was
		// ever written.
		if (befirst) {
			// 从以前的数据源读取相关信息
			readSharedPrefs();
		} else {

			// A launch with FIRST_USE false means a device was picked. Saving first=false along
			// with its name and address lets a later plain launch go back to the same device.
			first = false;
			// 将数据信息写入共享首选项
			writeSharedPrefs();
		}

		topButton = (ImageView) findViewById(R.id.topButton);
		topButton.setOnClickListener(this);
		topTextView = (TextView) findViewById(R.id.topTv);
		connectButton = (ImageView) findViewById(R.id.connectButton);
		connectButton.setOnClickListener(this);

		settingButton = (ImageView) findViewById(R.id.module_a_3_return_more_more_btn);
		settingButton.setOnClickListener(this);

		if (first) {
			connectButton.setVisibility(View.INVISIBLE);
			settingButton.setVisibility(View.INVISIBLE);
		} else {

			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection,
					BIND_AUTO_CREATE);
			// Registered once, to match the single unregister in onDestroy: registering again on
			// every onResume would deliver each broadcast once per registration.
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			// The alias starts as the advertised name. If SHConfig already knows this address, its
			// stored alias and device mode replace it; otherwise the device is added, so later
			// getCurrentDevice lookups by address find an entry.
			mAliasName = mDeviceName;
			shConfig = CrashApplication.getConfig();
			BLEDevice device = new BLEDevice(mDeviceAddress, mDeviceName, mAliasName);
			if (shConfig.IsExistDevice(device)) {
				mAliasName = shConfig
						.getCurrentDevice(mDeviceAddress).aliasName;
				deviceMode = shConfig.getCurrentDevice(mDeviceAddress).deviceMode;
			}else
			{
				shConfig.addDevice(device);
			}

			connectButton.setVisibility(View.VISIBLE);
			settingButton.setVisibility(View.VISIBLE);
		}

		// Must run after deviceMode and mAliasName are set above, because it picks the fragment
		// and the title from them.
		initSource();

		if (Build.VERSION.SDK_INT >= 23) {
			this.checkRequiredPermissions(PRE_REQUIRED_PERMISSIONS);
		}
	}

	
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void checkRequiredPermissions(final String[] permissions) {

		ArrayList<String> unauthedPermissions = new ArrayList<String>();
		for (String permission : permissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					permission);
			if (permissionCheck == PackageManager.PERMISSION_DENIED) {
				unauthedPermissions.add(permission);
			}
		}

		// If nothing is denied, no request is made and no permission dialog appears.
		int permissionCount = unauthedPermissions.size();
		if (0 < permissionCount) {
			requestPermissions(unauthedPermissions
					.toArray(new String[permissionCount]),
					REQUEST_PERMISSIONS_CODE);
		}
	}

	private void readSharedPrefs() {
		SharedPreferences sp = getSharedPreferences("FIRST_LOGIN_SETTING",
				Context.MODE_PRIVATE);

		// The defaults apply when the preferences file has never been written: FIRST is true, and
		// the name and address are null.
		first = sp.getBoolean("FIRST", true);
		mDeviceName = sp.getString("DEVICE_NAME", null);
		mDeviceAddress = sp.getString("DEVICE_ADDRESS", null);

	}

	private void writeSharedPrefs() {
		SharedPreferences sPreferences = getSharedPreferences(
				"FIRST_LOGIN_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPreferences.edit();

		editor.putBoolean("FIRST", first);
		editor.putString("DEVICE_NAME", mDeviceName);
		editor.putString("DEVICE_ADDRESS", mDeviceAddress);
		// commit writes synchronously, so the values are saved before onCreate continues.
		editor.commit();
	}

	@Override
	protected void onResume() {
		Log.v("hacktao", " 1onResume");
		super.onResume();
		// On the login page there is nothing to bind or connect.
		if (!first) {
			// 状态广播
			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection,
					BIND_AUTO_CREATE);
			// If the service is already attached, reconnect now; otherwise onServiceConnected
			// issues the connect once binding completes.
			if (mBluetoothLeService != null) {
				final boolean result = mBluetoothLeService
						.connect(mDeviceAddress);
				Log.d(TAG, "Connect request result=" + result);
			}
			// updateTitle needs shConfig, which onCreate sets only when first is false.
			updateTitle();
		}
	}

	@Override
	protected void onPause() {
		Log.v("hacktao", " 1onPause");
		super.onPause();
		 
	}

	@Override
	protected void onDestroy() {
		Log.v("hacktao", " 1onDestory");
		super.onDestroy();
		// The timer is cancelled whether or not a device was chosen.
		timer.cancel();
		// Mirrors onCreate: the receiver and the binding exist only when first is false.
		if (!first) {
			unregisterReceiver(mGattUpdateReceiver);
			// the service may not be bound yet or may already be gone
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
			}
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		};
	}

	/**
	 * These action strings must match the literals compared in mGattUpdateReceiver.onReceive; an
	 * action missing here never reaches the receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	private void initSlidingMenu(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		// set the Left View
		setBehindContentView(R.layout.menu_frame_left);
		// LeftFragment replaces the menu frame on every create, including after the activity is
		// recreated.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new LeftFragment()).commit();
		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(null);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// With TOUCHMODE_NONE the content cannot be swiped to open the menu, so the menu opens
		// only through toggle from the top button.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE); 
		// A scale of 0 keeps the menu still while the content slides over it.
		sm.setBehindScrollScale(0.0f);

	}

	private void updateTitle() {
		// The alias is read again from SHConfig on every call, so a changed alias stored there
		// shows on the next resume.
		mAliasName = shConfig.getCurrentDevice(mDeviceAddress).aliasName;
		if (mConnected) {
			topTextView
					.setText(mAliasName + "(" + getString(R.string.connected) + ")");
		} else {
			topTextView.setText(mAliasName + "("
					+ getString(R.string.disconnected) + ")");
		}
	}

	private void initSource() {
		Lg.d("deviceMode:" + deviceMode);
		// Each known mode shows its fragment with a disconnected title and clears isStart. The
		// default case leaves the content unchanged and isStart true, so the first packets choose
		// the fragment.
		if (first) {
			// 跳转登陆界面
			switchConent(new LoginFragment(), getString(R.string.app_name));
		} else {
			switch (deviceMode) {

			case "450B":
				isStart = false;
				switchConent(new Main450bFragment(),
						mAliasName + "(" + getString(R.string.disconnected) + ")");

				break;
			case "453B":
				isStart = false;
				switchConent(new MainFragment(),
						mAliasName + "(" + getString(R.string.disconnected) + ")");

				break;
			case "C052":
				isStart = false;
				switchConent(new MainC052Fragment(),
						mAliasName + "(" + getString(R.string.disconnected) + ")");

				break;
			case "8238":
				isStart = false;
				switchConent(new Main8238Fragment(),
						mAliasName + "(" + getString(R.string.disconnected) + ")");

				break;
			case "ms2225a":
			// Both 2225 modes share one fragment, which matters because analyseVersion2Data saves
			// only "ms2225d".
			case "ms2225d":
				isStart = false;
				switchConent(new Main2225AFragment(),
						mAliasName + "(" + getString(R.string.disconnected) + ")");

				break;
			case "ms6252d":
			case "ms6252a":
				isStart = false;
				switchConent(new Main6252AFragment(),
						mAliasName + "(" + getString(R.string.disconnected) + ")");

				break;
			case "ms6612d":
				isStart = false;
				switchConent(new Main6612DFragment(),
						mAliasName + "(" + getString(R.string.disconnected) + ")");

				break;
			default:

				break;
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current fragment under the key that initSlidingMenu reads back.
		if (mContent != null)
			getSupportFragmentManager().putFragment(outState, "mContent",
					mContent);
	}

	public void switchConent(Fragment fragment, String title) {
		Lg.d("切换Fragment switchConent:" + isStart);
		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		// Closes the sliding menu, so a choice made from the menu returns to the content.
		getSlidingMenu().showContent();
		topTextView.setText(title);
	}

	public void onCharacteristicChanged(final byte[] byteArrayExtra) {
		// The three version-2 fragment types receive only completed 32-byte frames from
		// currentData; every other listed type receives each raw packet.
		if (mContent instanceof MainFragment) {
			((MainFragment) mContent).onCharacteristicChanged(byteArrayExtra);
		} else if (mContent instanceof Main450bFragment) {
			((Main450bFragment) mContent)
					.onCharacteristicChanged(byteArrayExtra);
		} else if (mContent instanceof MainC052Fragment) {
			((MainC052Fragment) mContent).onCharacteristicChanged(byteArrayExtra);
		}  else if (mContent instanceof Main8238Fragment) {
			((Main8238Fragment) mContent).onCharacteristicChanged(byteArrayExtra);
		} else if (mContent instanceof Main2225AFragment) {
			// joinVersion2Data returns true only when a 12-byte tail completes a frame. The
			// fragment then receives the buffer itself, not a copy, and its contents change when
			// the next 20-byte first packet arrives.
			if (joinVersion2Data(byteArrayExtra)) {
				((Main2225AFragment) mContent).onCharacteristicChanged(currentData);
			}
		} else if (mContent instanceof Main6252AFragment) {
			if (joinVersion2Data(byteArrayExtra)) {
				((Main6252AFragment) mContent).onCharacteristicChanged(currentData);
			}
		} else if (mContent instanceof Main6612DFragment) {
			if (joinVersion2Data(byteArrayExtra)) {
				((Main6612DFragment) mContent).onCharacteristicChanged(currentData);
			}
		} else if (mContent instanceof MainMS2225AFragment) {
			((MainMS2225AFragment) mContent).onCharacteristicChanged(byteArrayExtra);
		} else if (mContent instanceof MainMS6252DFragment) {
			((MainMS6252DFragment) mContent).onCharacteristicChanged(byteArrayExtra);
		} else if (mContent instanceof MainMS6612DFragment) {
			((MainMS6612DFragment) mContent).onCharacteristicChanged(byteArrayExtra);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.topButton:
			toggle();
			break;
		// Goes back to scanning and finishes this activity, so onDestroy disconnects and closes
		// the service.
		case R.id.connectButton:
			Intent intent = new Intent(this, DeviceScanActivity1.class);
			startActivity(intent);
			finish();
			break;

		case R.id.module_a_3_return_more_more_btn:
			// SettingActivity receives the name, the address and the current alias.
			Intent in = new Intent(this, SettingActivity.class);
			in.putExtra("DEVICE_NAME", mDeviceName);
			in.putExtra("DEVICE_ADDRESS", mDeviceAddress);
			in.putExtra("OTHER_NAME", mAliasName);
			startActivity(in);

			break;

		default:
			break;
		}

	}
 

	/**
	 * Holds one 32-byte frame, made of a 20-byte first packet followed by a 12-byte tail.
	 * currentDataNum is 0 when the buffer is empty and 20 after a first packet.
	 */
	private byte[] currentData = new byte[32];
	private int currentDataNum = 0;

	// 拼接新的整包数据方法
	private boolean joinVersion2Data(byte[] newData) {
		// Packets of any other length return false and leave the buffer state untouched.
		if (newData.length == 20 || newData.length == 12) {

			// 首包拼接
			if (newData.length == 20 && currentDataNum == 0) {
				// Example: a 20-byte packet arriving at count 0 fills bytes 0 to 19, and the count
				// becomes 20; the call returns false until the tail arrives.
				System.arraycopy(newData, 0, currentData, 0, newData.length);
				currentDataNum = 20;
			}
			// 尾包包拼接
			else if (newData.length == 12 && currentDataNum == 20) {

				// The 12-byte tail fills bytes 20 to 31. The count goes back to 0 so the next
				// first packet starts a new frame; the buffer is not cleared, and the next first
				// packet overwrites its first 20 bytes.
				System.arraycopy(newData, 0, currentData, currentDataNum,
						newData.length);
				isStart = false;
				currentDataNum = 0;
				return true;
			} else {
				// An out-of-order packet, such as two first packets in a row or a tail with no
				// first packet, drops the partial frame and this packet as well, so the following
				// 20-byte packet starts fresh.
				currentData = new byte[32];
				currentDataNum = 0;
			}

		}
		return false;
	}

	private void displayData(byte[] data) {
		if (data != null) {
			// Each non-null packet goes to the current fragment before any type detection, so a
			// packet that triggers a fragment switch below reaches only the previous fragment.
			onCharacteristicChanged(data);
			if (data.length == 20 || data.length == 12) {
				// 第二版蓝牙协议的数据传递

				if (isStart) {
					// Frames are joined here only while isStart is true; after that, joining
					// happens inside onCharacteristicChanged for the version-2 fragments.
					if (joinVersion2Data(data)) {
						isStart = false;
						analyseVersion2Data();
					}
				}

			} else if (data.length==18) {
				// 第一版蓝牙协议的数据传递
				
				int typeByte1=data[4] & 0xFF;
				// Bytes 4 and 5 of an 18-byte packet, masked to 0–255, select the type. For
				// example, 0x45 and 0x0B give "450B" and Main450bFragment. Values that match no
				// case leave isStart true, so later packets can still select a type.
				int typeByte2=data[5] & 0xFF;
				Log.i("tao", "byte1:"+typeByte1+"byte2:"+typeByte2);
				if (typeByte1 == 0x45
						&& typeByte2 == 0x0b) {

					if (isStart) {
						deviceMode = "450B";
						Log.v("xinhao:", "current is 450B");
						isStart = false;
						switchConent(new Main450bFragment(),
								mAliasName + "(" + getString(R.string.connected) + ")");
						BLEDevice device = new BLEDevice(mDeviceAddress, mDeviceName,
								mAliasName, deviceMode);
						// This only updates an entry SHConfig already holds; this method never
						// adds one.
						if (shConfig.IsExistDevice(device)) {
							shConfig.udateDevice(device);
						}
					}
				} else if (typeByte1 == 0x45
						&& typeByte2 == 0x3B) {
					if (isStart) {
						deviceMode = "453B";
						Log.v("xinhao:", "current is 453B");
						isStart = false;
						switchConent(new MainFragment(),
								mAliasName + "(" + getString(R.string.connected) + ")");
						BLEDevice device = new BLEDevice(mDeviceAddress, mDeviceName,
								mAliasName, deviceMode);
						if (shConfig.IsExistDevice(device)) {
							shConfig.udateDevice(device);
						}
					}
				} else if (typeByte1 == 0xC0 && typeByte2 == 0x52) {
					if (isStart) {
						deviceMode = "C052";
						Log.v("xinhao:", "current is C052");
						isStart = false;
						switchConent(new MainC052Fragment(),
								mAliasName + "(" + getString(R.string.connected) + ")");
						BLEDevice device = new BLEDevice(mDeviceAddress, mDeviceName,
								mAliasName, deviceMode);
						if (shConfig.IsExistDevice(device)) {
							shConfig.udateDevice(device);
						}
					}
				} else if (typeByte1 == 0x82 && typeByte2 == 0x38) {
					if (isStart) {
						deviceMode = "8238";
						Log.v("xinhao:", "current is 8238");
						isStart = false;
						switchConent(new Main8238Fragment(),
								mAliasName + "(" + getString(R.string.connected) + ")");
						BLEDevice device = new BLEDevice(mDeviceAddress, mDeviceName,
								mAliasName, deviceMode);
						if (shConfig.IsExistDevice(device)) {
							shConfig.udateDevice(device);
						}
					}

				}

			}

		}
	}

	// 解析设备数据包
	private void analyseVersion2Data() {
		// Integer.toHexString sign-extends and does not pad, so each byte from 0x10 to 0x7F gives
		// exactly two digits. For example, bytes 0x62 and 0x52 give "6252".
		String deviceType = Integer.toHexString(currentData[4])
				+ Integer.toHexString(currentData[5]);
		Log.d("test", "当前设备类型：" + deviceType + "   mAliasName:"
				+ mAliasName);
		// An unmatched key changes no fragment, and since displayData has already cleared isStart,
		// no further detection follows.
		switch (deviceType) {
		case "2225":
			deviceMode = "ms2225d";
			switchConent(new Main2225AFragment(),
					mAliasName + "(" + getString(R.string.connected) + ")");
			BLEDevice device2225 = new BLEDevice(mDeviceAddress, mDeviceName,
					mAliasName, deviceMode);
			if (shConfig.IsExistDevice(device2225)) {
				shConfig.udateDevice(device2225);
			}
			break;
		case "6252":
			deviceMode = "ms6252a";
			switchConent(new Main6252AFragment(),
					mAliasName + "(" + getString(R.string.connected) + ")");
			BLEDevice device6252 = new BLEDevice(mDeviceAddress, mDeviceName,
					mAliasName, deviceMode);
			if (shConfig.IsExistDevice(device6252)) {
				shConfig.udateDevice(device6252);
			}
			break;
		case "6612":
			deviceMode = "ms6612d";
			switchConent(new Main6612DFragment(),
					mAliasName + "(" + getString(R.string.connected) + ")");
			BLEDevice device6612 = new BLEDevice(mDeviceAddress, mDeviceName,
					mAliasName, deviceMode);
			if (shConfig.IsExistDevice(device6612)) {
				shConfig.udateDevice(device6612);
			}
			break;

		default:

			break;
		}
	}

	// Enables notifications on the read-data characteristic of the discovered services.
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null list returns early, before any notification is enabled.
		if (gattServices == null)
			return;
		for (BluetoothGattService gattService : gattServices) {

			gattService.getType();

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				gattCharacteristic.getPermissions();
				gattCharacteristic.getProperties();

				// Notification is turned on for each characteristic with this UUID, in any service
				// that has one.
				if (gattCharacteristic.getUuid().toString()
						.equals(UUID_READ_DATA)) {
					Log.e("success", "success");
					mBluetoothLeService.setCharacteristicNotification(
							gattCharacteristic, true);
					Log.i("success", gattCharacteristic.getUuid().toString());

				}

			}

		}

	}

	// 广播监听
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {// 状态广播接收器
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The title does not change here; it switches to connected only after service
			// discovery.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				mDeviceState = true;
				updateNewState(mDeviceState);
				Log.v("hacktao", "device is connected");

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// Clearing mDiscoverService marks the services as needing discovery again after
				// the next connect.
				mConnected = false;
				mDiscoverService =false;
				Log.v("hacktao", "device is disconnected");
				mDeviceState = false;
				topTextView.setText(mAliasName + "("
						+ getString(R.string.disconnected) + ")");
				updateNewState(mDeviceState);

				// 掉线打开自动链接
				if (mBluetoothLeService != null) {
					unbindService(mServiceConnection);
					Intent gattServiceIntent = new Intent(context,
							BluetoothLeService.class);

					bindService(gattServiceIntent, mServiceConnection,
							BIND_AUTO_CREATE);
					final boolean result = mBluetoothLeService
							.connect(mDeviceAddress);
					Log.d(TAG, "Connect request result=" + result);
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {

				Log.v("hacktao", "device is ACTION_GATT_SERVICES_DISCOVERED");
				// Notifications are set up only at this point, so data packets can arrive only
				// after this branch has run.
				mDiscoverService = true;
				topTextView.setText(mAliasName + "(" + getString(R.string.connected)
						+ ")");
				displayGattServices(mBluetoothLeService
						.getSupportedGattServices());

				 
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

				Log.v("hacktao",
						"device is ACTION_DATA_AVAILABLE:"
								+ CHexConver.byte2HexStr(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA")));
				
				// displayData ignores a null array, so an intent without EXTRA_DATA causes no
				// parsing.
				displayData(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"));
			}
		}
	};

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If initialize fails, the activity finishes, and the connect below is still called.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			mBluetoothLeService.connect(mDeviceAddress); // 调用BluetoothLeService中的connect操作，连接设备
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Android calls this when the connection to the service is lost unexpectedly, not on
			// unbindService, so after an unbind the reference stays set.
			mBluetoothLeService = null;
			Log.v("hacktao", "onServiceDisconnected failed");
		}
	};
}
