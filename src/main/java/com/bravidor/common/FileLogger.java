/*
 * Writes timestamped log lines to a text file in a TapOnLog folder on external storage. The
 * constructor creates the folder and a fresh file named after the current time, then opens a
 * buffered append writer. log writes through that writer and close shuts it down.
 */
package com.bravidor.common;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileLogger {

    File logFile;
    File logDir;
    BufferedWriter writer = null;
    FileWriter fileWriter = null;

    public FileLogger() {
        try {
            logDir = new File(Environment.getExternalStorageDirectory(), "TapOnLog");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            // The name uses the format-0 pattern with colons turned into dashes, as in
            // TapOn_HH-mm-ss.SSS,MM-dd-yyyy.txt. An existing file of that name is deleted and
            // created again empty.
            logFile = new File(logDir.getAbsolutePath(), "TapOn_" + formatTimestamp(0).replace(':', '-') + ".txt");
            if (!logFile.exists()) {
                logFile.createNewFile();

            } else {
                logFile.delete();
                logFile.createNewFile();
            }

            fileWriter = new FileWriter(logFile.getAbsoluteFile(), true);
            writer = new BufferedWriter(fileWriter);

        } catch (Exception e) {

        }
    }


    public String formatTimestamp(int format) {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf;
        // Format 0 puts the month before the day, and any other value puts the day first. Both
        // patterns contain colons and a comma; the file name takes the colons as dashes.
        if (format == 0)
            sdf = new SimpleDateFormat("HH:mm:ss.SSS,MM-dd-yyyy");
        else
            sdf = new SimpleDateFormat("HH:mm:ss.SSS,dd-MM-yyyy");
        return sdf.format(currentTime);
    }

    public void close() {
        try {
            // Flushes buffered text before closing; closing the BufferedWriter also closes the
            // FileWriter it wraps.
            writer.flush();
            writer.close();
            fileWriter.close();
        } catch (Exception e) {

        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public void log(String log) {
        try {
            // Each entry is the message, then "  , time ::" and a format-0 timestamp, then a
            // newline. Flushing after every entry keeps the file current even if the process ends
            // abruptly.
            writer.append(log + "  , time ::" + formatTimestamp(0));
            writer.append("\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
