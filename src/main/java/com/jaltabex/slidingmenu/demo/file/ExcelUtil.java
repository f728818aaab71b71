package com.jaltabex.slidingmenu.demo.file;

import android.content.Context;

import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Writes recorded items as an .xlsx sheet into the records folder of the settings.
 */
public class ExcelUtil {

    /**
     * Writes a header row and one row per item (index, time, number, unit, time difference, device
     * id) to fileName in SettingConfig's folder, creating the folder. Throws when the file can't be
     * written.
     */
    public static void writeExcel(Context context, ArrayList<MeterRecordItem> items, String fileName)
            throws IOException {
        File dir = new File(new SettingConfig(context).getDirPath());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The same time form as the record table shows.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        OutputStream out = new FileOutputStream(new File(dir, fileName));
        try {
            Workbook workbook = new Workbook(out, context.getString(R.string.app_name), "1.0");
            Worksheet sheet = workbook.newWorksheet("Sheet1");
            sheet.value(0, 0, context.getString(R.string.main_table_index));
            sheet.value(0, 1, context.getString(R.string.main_table_gettime));
            sheet.value(0, 2, context.getString(R.string.main_table_number));
            sheet.value(0, 3, context.getString(R.string.main_table_unit));
            sheet.value(0, 4, context.getString(R.string.main_table_timediff));
            sheet.value(0, 5, context.getString(R.string.main_table_deviceID));
            int row = 1;
            for (MeterRecordItem item : items) {
                sheet.value(row, 0, item.index);
                sheet.value(row, 1, format.format(new Date(item.receivedTime)));
                sheet.value(row, 2, item.number);
                sheet.value(row, 3, item.unit);
                sheet.value(row, 4, item.timeDiff);
                sheet.value(row, 5, item.parent != null ? item.parent.deviceId : item.deviceId);
                row++;
            }
            workbook.finish();
        } finally {
            out.close();
        }
    }
}
