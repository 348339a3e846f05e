/*
 * Keeps a timestamped text log in the app's private files directory, written either directly or on
 * an AsyncTask, and read back as one string. Each write opens the file through the held Context in
 * append or overwrite mode, then calls trimLog, which counts the lines of log.txt and, past the
 * limit, rewrites it with only its newest lines. The async overloads pack the text, file name and
 * append flag into an IOAsync task whose background method calls the direct writers. getLogFile
 * and copyFile let callers reach the log as a plain File.
 */
package com.sybeto.youbluefree.logging;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogManager {
    public static final String LOG_FILE = "log.txt";
    //trim when line limit exceeds this
    private static final int LENGTH_LIMIT = 5000;
    //extra lines cut below the limit when trimming
    private static final int LENGTH_BUFFER = 1000;
    /**
     * Every file open goes through this Context, so all files live in its private files directory.
     */
    private Context mContext;

    public LogManager(Context context){
        mContext = context;
    }



    /**
     * Returns at once; the write, and the trim after it, run on an AsyncTask thread.
     */
    public void writeToLogAsync(String text, String fileName, boolean append){
        new IOAsync().execute(text, fileName, append);
    }
    public void writeToLog(String text, String fileName, boolean append){
        // Empty text gets no date prefix or line ending, so an empty append only touches the file
        // and still runs the trim.
        if(!text.equals("")){
            text = getDateString()+" : "+text+"\r\n";
        }
        Log.d("LogManager","writeSettingsToFile:"+text);

        FileOutputStream fos;
        try {
            if(append){
                fos = mContext.openFileOutput(fileName, Context.MODE_APPEND);
            }else {
                // MODE_PRIVATE without MODE_APPEND replaces the file's whole contents.
                fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            }
            fos.write(text.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("LogManager","File not found exception");
        } catch (IOException e) {
            Log.d("LogManager","IO exception writeSettingsToFile");
        }

        // The trim always checks log.txt, whatever fileName was just written.
        trimLog();

    }
    /**
     * Passing null as the file name makes IOAsync route the write to LOG_FILE.
     */
    public void writeToLogAsync(String text, boolean append){
        new IOAsync().execute(text, null, append);
    }
    public void writeToLog(String text, boolean append){
      writeToLog(text, LOG_FILE, append);
    }
    public String getLogText(String filename){
        try {
            FileInputStream fis = mContext.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String receiveString;
            // readLine drops each "\r\n" written by writeToLog, so the returned text ends every
            // line with "\n" alone.
            while ((receiveString = bufferedReader.readLine()) != null)
            {
                sb.append(receiveString);
                sb.append("\n");
            }
            bufferedReader.close();
            return sb.toString();
        } catch (FileNotFoundException e) {
            Log.d("LogManager","File not found exception");
        } catch (IOException e) {
            Log.d("LogManager","IO exception grabSettingsFromFile");
        }
        // Reached only after an exception, so a missing or unreadable file reads as "".
        return "";
    }
    public String getLogText(){
        return  getLogText(LOG_FILE);
    }

    public File getLogFile(){
        // Builds the same path openFileOutput uses for LOG_FILE, so the File points at the live
        // log.
        return new File(mContext.getApplicationContext().getFilesDir() + File.separator + LOG_FILE);
    }

    public void trimLog(){
        long logLength = getLogLineCount();
        if(logLength > LENGTH_LIMIT){
            try {
                FileInputStream fis =     mContext.openFileInput(LOG_FILE);
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String receiveString;
                // For 5300 lines this skips 5300 - 5000 + 1000 = 1300 oldest lines and keeps the
                // newest 4000.
                long linesToSkip = logLength-LENGTH_LIMIT+LENGTH_BUFFER;
                //skip lines we are cutting
                for (int i = 0; i < linesToSkip; i++) {
                    bufferedReader.readLine();
                }
                //add rest of lines to string
                while ((receiveString = bufferedReader.readLine()) != null)
                {
                    sb.append(receiveString);
                    sb.append("\n");
                }
                bufferedReader.close();
                // Overwrites the log and calls trimLog again through writeToLog; the kept 4000
                // lines are under the limit, so that nested call does nothing.
                writeToLog(sb.toString(),false);
            } catch (FileNotFoundException e) {
                Log.d("LogManager","File not found exception");
            } catch (IOException e) {
                Log.d("LogManager","IO exception grabSettingsFromFile");
            }
        }

    }
    public long getLogLineCount(){
        try {
            FileInputStream fis = mContext.openFileInput(LOG_FILE);
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            long line;
            // The loop body is empty; line ends as the number of successful readLine calls.
            for (line = 0; bufferedReader.readLine() != null; line++) {
            }
            bufferedReader.close();
            return line;
        } catch (FileNotFoundException e) {
            Log.d("LogManager","File not found exception");
        } catch (IOException e) {
            Log.d("LogManager","IO exception grabSettingsFromFile");
        }
        // A missing log counts as zero lines, so trimLog leaves it alone.
        return 0;
    }

    public void  copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        Log.d("LogManager","copyFile called");
        // dst is created if absent; an existing dst is truncated by the FileOutputStream below.
        if(!dst.exists()){
            dst.createNewFile();
        }
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try
        {
            // Copies the whole source from offset 0 in one transferTo call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            try {
                outChannel.close();
                inChannel.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        Log.d("LogManager","copyFile ended");
    }

    public String getDateString(){
        // Pattern gives month-day-year and a 12-hour clock with no AM/PM field.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        return currentDateandTime;
    }
    private class IOAsync extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            // params must arrive as text, file name or null, then a Boolean append flag, matching
            // both writeToLogAsync calls.
            String logText = (String)params[0];
            String filename = (String)params[1];
            Boolean append = (Boolean)params[2];


            if(filename != null){
                writeToLog(logText,filename,append);
            }else{
                writeToLog(logText, append);
            }

            return null;
        }
    }


}
