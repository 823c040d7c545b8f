/*
 * Keeps a workout's summary as a small JSON file in the app's storage directory, reads it back for
 * list display, and records the IDs that upload services return. Create names the file from the
 * workout start time and writes it at once; Write then rewrites the whole file from mJson whenever
 * it is called while mFile is set. Close stops further writes without deleting anything, while
 * Trash deletes the file. Read loads a saved summary into mJson and startTime, which the text and
 * icon getters then format. Upload sends the sibling .tcx.gz and the JSON file out, and each
 * service callback reloads the file if needed, adds its ID and rewrites it.
 */
package org.ralverex.sportygo.wear.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONObject;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.wear.general.TimeStamp;
import org.ralverex.sportygo.ui.UnitConvert;

/**
 * Registers as the listener for all three services, so the IDs each upload returns come back to
 * this instance.
 */
public class SummaryFile implements Strava.Listener, TrainingPeaks.Listener, FinalSurge.Listener {
    private String trackName = null;
    /**
     * Set by Create or Read; the tcx path, Exists, DeleteAll and the callbacks all derive their
     * paths from it, so it must be set before they run.
     */
    public String trackPath = null;
    /**
     * Filled only by Read or by a callback reload; Create does not set it.
     */
    public long startTime = 0;
    /**
     * Non-null means the summary may still be written; Write does nothing while it is null.
     */
    private File mFile = null;
    private JSONObject mJson = null;

    public void Create( Context context, WorkoutData workoutData){
        trackName="track_"+new TimeStamp( workoutData.startTime).getFileName()+".json";
        mFile= new File( Preferences.getStoragePath(context),trackName);
        trackPath=mFile.getAbsolutePath();
        // A fresh object is used, so the first Write replaces any keys from an older file with the
        // same name.
        mJson= new JSONObject();
        Write( workoutData );
    }

    /**
     * Each call rebuilds the file from mJson, so it is safe to call repeatedly during a workout. A
     * NaN metric is skipped, but a key written by an earlier call stays in mJson.
     */
    public void Write( WorkoutData workoutData ) {
        if (mFile!=null) {
            try {
                mJson.put("start", workoutData.startTime);
                // Milliseconds are truncated to whole seconds, e.g. 90500 ms becomes 90.
                mJson.put("secs", (int)(workoutData.milliSeconds / 1000));
                mJson.put("sport", workoutData.type);
                mJson.put("activesecs", (int)(workoutData.activeSeconds));
                if ( !Float.isNaN(workoutData.distance) ) mJson.put("distance", workoutData.distance);
                if ( !Float.isNaN(workoutData.calories) ) mJson.put("calories", workoutData.calories);
                if ( !Float.isNaN(workoutData.elevationGain) ) mJson.put("elevation", workoutData.elevationGain);
                if ( !Float.isNaN(workoutData.elevationLoss) ) mJson.put("elevation_loss", workoutData.elevationLoss);
                // Append is false, so the file always holds exactly one JSON object.
                FileOutputStream fos=new FileOutputStream( mFile,false);
                fos.write( mJson.toString().getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the file reference is dropped; mJson and trackPath remain, so the getters still work
     * and the upload callbacks can reopen the file.
     */
    public void Close(){
        mFile = null;
    }

    /**
     * trackPath is kept while mJson becomes null, so the getters afterwards return zero-based text
     * and an empty sport.
     */
    public void Trash(){
        if(mFile!=null){
            mFile.delete();
            mFile=null;
        }
        trackName = null;
        mJson = null;
    }

    public void Read(String path){
        File file = new File(path);
        // The path is stored even when the file is missing; in that case mJson and startTime keep
        // their previous values.
        trackPath = path;
        if(file.exists()){
            try {
                FileInputStream fis = new FileInputStream(file);
                // The buffer is sized from available(), and the bytes are decoded with the
                // platform default charset.
                byte[] buffer = new byte[fis.available()];
                if(fis.read(buffer)>0){
                    mJson=new JSONObject(new String(buffer));
                    try {
                        // A missing "start" key leaves startTime unchanged, but the parsed JSON is
                        // still kept.
                        startTime = mJson.getLong("start");
                    } catch ( Exception e) {
                        e.printStackTrace();
                    }
                }
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getStartText( Context context ){
        return new TimeStamp(startTime).getText(context);
    }

    /**
     * Returns "" when nothing is loaded or the key is absent, and that value is also passed to
     * Upload and the icon lookup.
     */
    private String getSport(){
        if( mJson !=null ){
            try {
                return mJson.getString("sport");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Absent keys default to 0, and a parse error stops at that key while earlier values are kept.
     * Minutes are not split into hours, e.g. 3725 secs prints "62:05". Locale.ENGLISH keeps the
     * decimal point a dot.
     */
    public String getDesc( Context context ){
        int secs = 0, activeSecs = 0;
        double dist= 0, elevation=0, calories=0;
        if( mJson !=null ){
            try {
                if ( mJson.has("secs")) secs = mJson.getInt("secs");
                if ( mJson.has("activesecs")) activeSecs = mJson.getInt("activesecs");
                if ( mJson.has("distance")) dist = mJson.getDouble("distance");
                if ( mJson.has("elevation")) elevation = mJson.getDouble("elevation");
                if ( mJson.has("calories")) calories = mJson.getDouble("calories");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String unit = Preferences.getDistanceUnit(context);
        String smallUnit = Preferences.getShortDistanceUnit(context);
        return
                String.format(Locale.ENGLISH,"duration: %d:%02d\n", secs / 60, secs % 60)+
                String.format(Locale.ENGLISH,"active: %d:%02d\n", activeSecs / 60, activeSecs % 60)+
                String.format(Locale.ENGLISH,"dist: %.1f%s\n", UnitConvert.convertDistance((float)dist,unit),unit)+
                String.format(Locale.ENGLISH,"elevation: %.1f%s\n", UnitConvert.convertDistance((float)elevation,smallUnit),smallUnit)+
                String.format(Locale.ENGLISH,"kcal: %.1f\n", calories);
    }

    /**
     * Gives the duration and the converted distance separated by two spaces, e.g. 125 secs gives
     * "2:05  " followed by the distance and unit.
     */
    public String getShortDesc( Context context ){
        int secs = 0;
        double dist= 0;
        if( mJson !=null ){
            try {
                if ( mJson.has("secs")) secs = mJson.getInt("secs");
                if ( mJson.has("distance")) dist = mJson.getDouble("distance");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String unit = Preferences.getDistanceUnit(context);
        return String.format(Locale.ENGLISH,"%d:%02d  %.1f%s", secs / 60, secs % 60, UnitConvert.convertDistance((float)dist,unit),unit);
    }

    /**
     * Gives only the duration as minutes:seconds, or "0:00" when nothing is loaded.
     */
    public String getTimeDesc(){
        int secs = 0;
        if( mJson !=null ){
            try {
                if ( mJson.has("secs")) secs = mJson.getInt("secs");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return String.format(Locale.ENGLISH,"%d:%02d", secs / 60, secs % 60);
    }

    public Drawable getIcon( Context context){
        return AppCompatResources.getDrawable(context, Preferences.getActivityIconId(getSport()) );
    }

    private File getTcxFile(){
        // Replaces the last extension, e.g. track_A.json becomes track_A.tcx.gz; trackPath must
        // contain a dot or substring throws.
        String path=trackPath.substring(0,trackPath.lastIndexOf("."))+".tcx.gz";
        return new File(path);
    }

    private File getJsonFile(){
        return new File(trackPath);
    }

    private void deleteFile( String path ){
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Strips the last extension, then deletes the bare name and each listed variant, skipping any
     * that are missing. trackPath and mJson are left as they are.
     */
    public void DeleteAll(){
        String path=trackPath.substring(0,trackPath.lastIndexOf("."));
        deleteFile(path);
        deleteFile(path+".json");
        deleteFile(path+".tcx.gz");
        deleteFile(path+".tcx");
        deleteFile(path+".tcx.lap");
        mFile=null;
    }

    /**
     * Sends the same tcx file to each service with this object as the callback target; the JSON
     * summary goes only to the companion.
     */
    public void Upload( Context context ){
        File tcxFile = getTcxFile();
        Log.i("Upload","file "+tcxFile.getAbsolutePath()+" exits:"+tcxFile.exists()+" size="+tcxFile.length());
        Strava.Upload( context, tcxFile , getSport(), this);
        TrainingPeaks.Upload( context, tcxFile, getSport(), this);
        FinalSurge.Upload( context, tcxFile, getSport(), this);
        CompanionUpload.Upload( context , tcxFile);
        CompanionUpload.Upload( context , getJsonFile());
    }

    public boolean Exists(){
        return new File(trackPath).exists();
    }

    /**
     * When mFile is null (after Close, or on an instance set up only by Read), the file is
     * reloaded first so that rewriting it keeps the existing keys. If the file is missing, the
     * current mJson is written to a new file; a null mJson makes put throw, which is only printed.
     */
    @Override
    public void onStravaUploaded( long activityId ) {
        if(mFile==null){
            mFile= new File(trackPath);
            if(mFile.exists()){
                try {
                    FileInputStream fis = new FileInputStream(mFile);
                    byte[] buffer = new byte[fis.available()];
                    if(fis.read(buffer)>0){
                        mJson=new JSONObject(new String(buffer));
                        try {
                            startTime = mJson.getLong("start");
                        } catch ( Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // The ID is stored as a string, e.g. 12345 becomes "12345". mFile stays set
            // afterwards, so a later Write would rewrite the file again.
            mJson.put("strava", activityId+"");
            FileOutputStream fos=new FileOutputStream( mFile,false);
            fos.write( mJson.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same reload-then-rewrite steps as the Strava callback, storing the ID under
     * "trainingpeaks".
     */
    @Override
    public void onTrainingPeaksUploaded(long workoutId) {
        if(mFile==null){
            mFile= new File(trackPath);
            if(mFile.exists()){
                try {
                    FileInputStream fis = new FileInputStream(mFile);
                    byte[] buffer = new byte[fis.available()];
                    if(fis.read(buffer)>0){
                        mJson=new JSONObject(new String(buffer));
                        try {
                            startTime = mJson.getLong("start");
                        } catch ( Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            mJson.put("trainingpeaks", workoutId+"");
            FileOutputStream fos=new FileOutputStream( mFile,false);
            fos.write( mJson.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same reload-then-rewrite steps, storing the ID under "finalsurge".
     */
    @Override
    public void onFinalSurgeUploaded( long uploadId ) {
        if(mFile==null){
            mFile= new File(trackPath);
            if(mFile.exists()){
                try {
                    FileInputStream fis = new FileInputStream(mFile);
                    byte[] buffer = new byte[fis.available()];
                    if(fis.read(buffer)>0){
                        mJson=new JSONObject(new String(buffer));
                        try {
                            startTime = mJson.getLong("start");
                        } catch ( Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            mJson.put("finalsurge", uploadId+"");
            FileOutputStream fos=new FileOutputStream( mFile,false);
            fos.write( mJson.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
