/*
 * Lets the user pick table or meter display with two switches that work as a pair, and saves the
 * choice through SettingConfig. The checked switch is the only enabled one. Unchecking it disables
 * it, checks and enables the other switch, and saves the new mode.
 */
package com.jaltabex.slidingmenu.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.view.SwitchButton;

public class DisplayActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_display);

        ((TextView) findViewById(R.id.topTv)).setText(R.string.device_more_activity_display);

        final SwitchButton tableSb = (SwitchButton) findViewById(R.id.sb1);
        final SwitchButton meterSb = (SwitchButton) findViewById(R.id.sb2);

        final SettingConfig config = new SettingConfig(this);
        // The starting state comes from the saved mode, so exactly one switch is checked and
        // enabled.
        if (config.isTableDisplayMode()) {
            tableSb.setChecked(true);
            tableSb.setEnabled(true);

            meterSb.setChecked(false);
            meterSb.setEnabled(false);
        } else {
            tableSb.setChecked(false);
            tableSb.setEnabled(false);

            meterSb.setChecked(true);
            meterSb.setEnabled(true);
        }

        tableSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The change is acted on only when the reported state matches the button's current
                // state.
                if (isChecked == buttonView.isChecked()) {
                    // Only unchecking acts. Example: table is on and the user unchecks it, so
                    // table is disabled, meter is checked, and the meter listener sees true and
                    // does nothing; the saved mode becomes meter.
                    if (!isChecked) {
                        tableSb.setEnabled(false);
                        meterSb.setEnabled(true);
                        meterSb.setChecked(!isChecked);

                        config.setDisplayMode(false);

                    }
                }

            }
        });

        meterSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == buttonView.isChecked()) {
                    if (!isChecked) {
                        meterSb.setEnabled(false);
                        tableSb.setEnabled(true);
                        // Checking the table switch here runs its listener with true, which is
                        // ignored, so the two listeners do not call each other in a loop.
                        tableSb.setChecked(!isChecked);

                        config.setDisplayMode(true);

                    }
                }
            }
        });



        findViewById(R.id.module_a_3_return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The return button closes the screen. The mode has already been saved on each
                // switch change.
                DisplayActivity.this.finish();
            }
        });
    }
}
