/*
 * Shows a help page whose contact lines depend on the app's branding. initView compares the app
 * name string with each known brand name, fills three text views from that brand's resources and
 * records the brand in company. JumpEmailListener is attached to the email line and reads company
 * on each touch to decide whether to open a browser, so company must be set before any touch
 * arrives.
 */
package com.jaltabex.slidingmenu.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class HelpActivity extends Activity
{

    private Context mContext;
    /**
     * Holds one of the CompanySelect brand constants and is written only by initView. If no app
     * name matches, it keeps the int default of 0.
     */
    private int company;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.page_help );

        mContext = this;
        // Runs after setContentView, because every findViewById call in initView needs the
        // inflated page_help layout.
        initView();
    }



    private void initView()
    {
        String app_name = getString( R.string.app_name );
        // Brands are chosen by string equality of resource values, so two brands with the same app
        // name text would always resolve to the first matching branch in this chain. An unmatched
        // name leaves the layout's own text in all three lines.
        if( app_name.equals( getString( R.string.app_name_mastech ) ) )
        {
            company = CompanySelect.COMPANY_MASTECH;
            ((TextView)findViewById( R.id.help_line0 )).setText( R.string.help_contant_mastech );
            TextView email = (TextView)findViewById( R.id.help_line1 );
            email.setText( R.string.help_email_mastech );
            email.setOnTouchListener( new JumpEmailListener() );
            ((TextView)findViewById( R.id.help_line2 )).setText( R.string.help_tel_mastech );
        }
        else if( app_name.equals( getString( R.string.app_name_dawson ) ) )
        {
            company = CompanySelect.COMPANY_DAWSON;
            ((TextView)findViewById( R.id.help_line0 )).setText( R.string.help_contant_dawson );
            
            TextView email = (TextView)findViewById( R.id.help_line1 );
            email.setText( R.string.help_email_dawson );
            
            //set underline
            TextPaint paint = email.getPaint();
            // The underline flag is added to the paint's existing flags, so anti-aliasing stays.
            paint.setFlags( paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            
            email.setOnTouchListener( new JumpEmailListener() );
            
            ((TextView)findViewById( R.id.help_line2 )).setText( R.string.help_tel_dawson );
        }
        else if( app_name.equals( getString( R.string.app_name_steren ) ) )
        {
            company = CompanySelect.COMPANY_STNREN;
            ((TextView)findViewById( R.id.help_line0 )).setText( R.string.help_contant_steren );
            TextView email = (TextView)findViewById( R.id.help_line1 );
            email.setText( R.string.help_email_steren );
            email.setOnTouchListener( new JumpEmailListener() );
            ((TextView)findViewById( R.id.help_line2 )).setText( R.string.help_tel_steren );
        }
        else if( app_name.equals( getString( R.string.app_name_thd ) ) )
        {
            company = CompanySelect.COMPANY_THD;
            ((TextView)findViewById( R.id.help_line0 )).setText( R.string.help_contant_thd );
            TextView email = (TextView)findViewById( R.id.help_line1 );
            email.setText( R.string.help_email_thd );
            email.setOnTouchListener( new JumpEmailListener() );
            ((TextView)findViewById( R.id.help_line2 )).setText( R.string.help_tel_thd );
        }
    }

    private void initSource()
    {

    }

    class JumpEmailListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch( View view, MotionEvent motionEvent )
        {
            if( company == CompanySelect.COMPANY_MASTECH )
            {
                
            }
            else if( company == CompanySelect.COMPANY_DAWSON )
            {
                // Only this brand's branch opens anything. The ACTION_VIEW intent lets the system
                // choose an app that handles the web address.
                Uri uri = Uri.parse("http://www.tools-vendor.example/contact-us");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }else if( company == CompanySelect.COMPANY_STNREN )
            {

            }
            else if( company == CompanySelect.COMPANY_THD )
            {

            }
            // Returning false leaves the touch unconsumed, so the TextView's own handling of the
            // event still runs.
            return false;
        }
    }

}
