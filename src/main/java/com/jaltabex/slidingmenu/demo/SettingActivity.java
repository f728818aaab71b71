package com.jaltabex.slidingmenu.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.crash.SHConfig;
import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.data.BLEDevice;
import com.jaltabex.slidingmenu.demo.data.DataCenterUtil;
import com.jaltabex.slidingmenu.demo.view.SwitchButton;

import org.json.JSONException;

/**
 * The more screen: the device's alias, the sampling rate, the sound switch and the way into the
 * display setting. It changes the shared configs that MainActivity and the meter screens read.
 */
public class SettingActivity extends Activity {

    // Readings per minute offered; the meter screens take 60000 / rate ms between readings.
    private static final int[] RATES = {60, 120, 200, 300, 600};

    private String mDeviceName;
    private String mDeviceAddress;
    private SettingConfig mSettingConfig;
    private RadioGroup mRateGroup;
    private SwitchButton mSoundSb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);

        Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(DataCenterUtil.DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(DataCenterUtil.DEVICE_ADDRESS);
        mSettingConfig = CrashApplication.getSettingConfig();

        final EditText aliasEt = (EditText) findViewById(R.id.setting_alias);
        aliasEt.setText(intent.getStringExtra(DataCenterUtil.EXTRAS_OTHER_NAME));
        findViewById(R.id.setting_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlias(aliasEt.getText().toString().trim());
            }
        });

        mRateGroup = (RadioGroup) findViewById(R.id.setting_rate);
        for (int rate : RATES) {
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setTag(rate);
            rb.setText(getString(R.string.setting_rate_per_minute, rate));
            mRateGroup.addView(rb);
        }
        mSoundSb = (SwitchButton) findViewById(R.id.setting_sound);
        showSettings();

        mRateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View rb = group.findViewById(checkedId);
                if (rb != null && ((RadioButton) rb).isChecked()) {
                    mSettingConfig.updateSmaplingRate((Integer) rb.getTag());
                }
            }
        });
        mSoundSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingConfig.updateSoundSwitch(isChecked);
            }
        });

        findViewById(R.id.setting_display).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, DisplayActivity.class));
            }
        });
        findViewById(R.id.module_a_3_return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // DisplayActivity saves the display mode through its own SettingConfig; the shared one
        // reads it back here, or its next save would write the old mode again.
        try {
            mSettingConfig.readSharedPrefs();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Shows the stored rate and sound switch; the listeners are set after this.
    private void showSettings() {
        for (int i = 0; i < mRateGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) mRateGroup.getChildAt(i);
            if ((Integer) rb.getTag() == mSettingConfig.getSmaplingRate()) {
                rb.setChecked(true);
            }
        }
        mSoundSb.setChecked(mSettingConfig.getSoundSwitch());
    }

    // An empty alias is not saved; the stored model of the device is kept.
    private void saveAlias(String alias) {
        if (alias.length() == 0) {
            return;
        }
        SHConfig shConfig = CrashApplication.getConfig();
        BLEDevice stored = shConfig.getCurrentDevice(mDeviceAddress);
        String mode = stored != null ? stored.deviceMode : "";
        shConfig.udateDevice(new BLEDevice(mDeviceAddress, mDeviceName, alias, mode));
    }
}
