package com.jaltabex.slidingmenu.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

public class AboutActivity extends Activity {
    /**
     * Brand chosen in initView and read by JumpWebListener to pick the URL.
     */
    private int company;
    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.page_about);
        mContext = this;
        // initView runs after setContentView, since it looks up views in page_about.
        initView();
        initSource();
    }

    /**
     * @param resId   raw resource id
     * @return Drawable
     */
    public Drawable myCreateBitMapDrawable(int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, which halves the memory
        // the logo uses.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream in = getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
        // The stream is closed after decoding. A failed close is only printed, and the decoded
        // bitmap is still returned.
        try {
            in.close();
        } catch (Exception e) {
            System.out.println("InputStream close er!");
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    private void initView() {
        ((TextView) findViewById(R.id.about_line0)).setText(R.string.about_version);

        ImageView company_icon = (ImageView) findViewById(R.id.about_app_icon);
        String str = getString(R.string.app_name);
        // The brand names are checked in this order, and the first match wins.
        if (str.equals(this.getString(R.string.app_name_mastech))) {
            company = CompanySelect.COMPANY_MASTECH;
            TextView line = ((TextView) findViewById(R.id.about_line1));
            line.setText(R.string.about_website_mastech);
            line.setOnTouchListener(new JumpWebListener());
            // OR-ing in the underline flag keeps the paint's other flags, such as antialiasing.
            line.getPaint().setFlags(line.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            ((TextView) findViewById(R.id.about_line2)).setText(R.string.about_website_copyright_mastech);
            // setBackground stretches the decoded logo to the view bounds rather than scaling it
            // like an image source.
            company_icon.setBackground(myCreateBitMapDrawable(R.drawable.mastech_logo_icon));
        } else if (str.equals(this.getString(R.string.app_name_dawson))) {
            company = CompanySelect.COMPANY_DAWSON;
            TextView line = ((TextView) findViewById(R.id.about_line1));
            line.setText(R.string.about_website_dawson);
            line.getPaint().setFlags(line.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            line.setOnTouchListener(new JumpWebListener());
            ((TextView) findViewById(R.id.about_line2)).setText(R.string.about_website_copyright_dawson);
            company_icon.setBackground(myCreateBitMapDrawable(R.drawable.dawson_logo_icon));
        } else if (str.equals(this.getString(R.string.app_name_steren))) {
            company = CompanySelect.COMPANY_STNREN;
            TextView line = ((TextView) findViewById(R.id.about_line1));
            line.setText(R.string.about_website_steren);
            line.getPaint().setFlags(line.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            line.setOnTouchListener(new JumpWebListener());
            ((TextView) findViewById(R.id.about_line2)).setText(R.string.about_website_copyright_steren);
            company_icon.setBackground(myCreateBitMapDrawable(R.drawable.steren_logo_icon));
        } else if (str.equals(this.getString(R.string.app_name_thd))) {
            company = CompanySelect.COMPANY_THD;
            TextView line = ((TextView) findViewById(R.id.about_line1));
            line.setText(R.string.about_website_thd);
            line.setOnTouchListener(new JumpWebListener());
            line.getPaint().setFlags(line.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            ((TextView) findViewById(R.id.about_line2)).setText(R.string.about_website_copyright_thd);
            company_icon.setBackground(myCreateBitMapDrawable(R.drawable.thd_logo_icon));
        }
    }

    private void initSource() {

    }

    class JumpWebListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each brand value maps to its own site. Any value outside the four constants opens
            // nothing.
            if (company == CompanySelect.COMPANY_MASTECH) {
                Uri uri = Uri.parse("http://www.brand-one.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (company == CompanySelect.COMPANY_DAWSON) {
                Uri uri = Uri.parse("http://www.brand-two.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (company == CompanySelect.COMPANY_STNREN) {
                Uri uri = Uri.parse("http://www.brand-three.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (company == CompanySelect.COMPANY_THD) {
                Uri uri = Uri.parse("http://corporate.brand-four.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    }
}
