/*
 * Acts as a thread's uncaught-exception handler that saves a crash report to disk and then ends
 * the process. The constructor keeps the log directory and the application context and creates the
 * directory. When a thread dies, uncaughtException cancels the app's notifications, turns the
 * stack trace into a string, writes it to a new file named by the current time, and kills its own
 * process.
 */
package com.bravador.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
    private final String tag = "Uncaught Exception";
    private String logDir = null;
    private Context context = null;
    
    public CrashHandler(String dir, Context context){
        this.logDir = dir;
        // Keeps the application context rather than the one passed in, so a handler that lives for
        // the whole process does not hold an activity or service.
        this.context = context.getApplicationContext();
        ensureLogDir();
    }
    
    private void ensureLogDir(){
        File file = new File(logDir);
        if(!file.exists()){
            file.mkdirs();
        }
    }
    
    private void writeToFile(File file, String content){
        FileOutputStream stream = null;
        try{
            // A file with the same name is deleted and recreated, so the new content replaces it;
            // failures are only printed, and no error reaches the caller.
            if(file.exists()){
                file.delete();
            }
            file.createNewFile();
            stream = new FileOutputStream(file);
            stream.write(content.getBytes());
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(null != stream){
                try{
                    stream.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    @SuppressLint("SimpleDateFormat")
	public void uncaughtException(Thread thread, Throwable error) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Logger.error(tag, "============ A uncaught exception happened, detail as followed ===========");
        error.printStackTrace();
        String text = null;
        ByteArrayOutputStream baos = null;
        PrintStream ps = null;
        try{
            // The trace is printed into an in-memory stream so it can be saved as text; if this
            // fails, text stays null.
            baos = new ByteArrayOutputStream();
            ps = new PrintStream(baos);
            error.printStackTrace(ps);
            text = new String(baos.toByteArray());
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(null != ps){
                    ps.flush();
                    ps.close();
                }
                if(null != baos){
                    baos.close();
                }
            } catch(Exception e1){
                e1.printStackTrace();
            }
        }
        
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // The pattern gives names like year-month-day-hour-minute-second, all joined by dashes, so
        // a second crash in the same second overwrites the earlier file.
        String name = fm.format(new Date());
        // The name is appended directly to logDir, so the file lands inside that directory only
        // when logDir ends with a path separator.
        File logFile = new File(logDir + name);
        // Checked again because the directory may have been removed after the constructor created
        // it.
        ensureLogDir();
        writeToFile(logFile, text);
         
        Logger.error(tag, "error log file is " + name);
        
        // 关闭当前的程序
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
