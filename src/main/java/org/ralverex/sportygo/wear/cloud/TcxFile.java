/*
 * Writes a workout as a Training Center XML (TCX) file and then stores it gzip-compressed. Create
 * opens the .tcx file, writes the XML header and the Activity start, and opens the first lap.
 * WriteTrackpoint sends trackpoints to a separate .lap scratch file, because each Lap element must
 * give its totals before its Track, and those totals are only known when the lap ends. EndLap
 * writes the Lap header using totals measured against a snapshot taken in StartLap, copies the
 * scratch file in, and deletes it. Call Create first, then WriteTrackpoint with EndLap/StartLap
 * pairs, then Close or Trash.
 */
package org.ralverex.sportygo.wear.cloud;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.ralverex.sportygo.wear.core.Lap;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.wear.general.TimeStamp;

/**
 * Create resets every file, writer and prev field, so one instance can be reused for a later
 * workout after Close or Trash.
 */
public class TcxFile
{

    /**
     * The .tcx output file and the per-lap scratch file; null means not open, or discarded after a
     * failure.
     */
    private File mFileTCX = null, mFileTrack = null;
    /**
     * Writers for the two files. A null mWriterTCX makes EndLap and Close skip all XML output, and
     * a null mWriterTrack makes both trackpoint writers do nothing.
     */
    private OutputStreamWriter mWriterTCX = null, mWriterTrack = null;

    /**
     * mStartTimeGMT first holds the workout start for the Activity Id, and each StartLap then
     * replaces it with the lap start; mTimeGMT is reused and set to now for every trackpoint.
     */
    private TimeStamp mStartTimeGMT, mTimeGMT;
    /**
     * Between StartLap and EndLap these hold cumulative workout totals as a snapshot; EndLap
     * replaces them with the lap's own totals.
     */
    private double mTotalTimeSeconds, mDistanceMeters, mCalories;
    /**
     * Absolute path of the .tcx file, used to name the lap scratch file.
     */
    private String mFileName;

    /**
     * Values from the last trackpoint written by WriteTrackpoint, readable by callers; 0 or NaN
     * means none has been written since Create.
     */
    public long prevTime = 0;
    public float prevAltitude = Float.NaN, prevDistance = Float.NaN;
    public double prevLat = Double.NaN, prevLon = Double.NaN;

    public TcxFile()
    {
    }

    /**
     * Holds the result of the most recent delete attempt, or false if no delete has run yet.
     */
    private boolean lastDeleteOk = false;

    public void Create(Context context, WorkoutData workout)
    {
        mFileTCX = null;
        mFileTrack = null;
        mWriterTCX = null;
        mWriterTrack = null;

        prevTime = 0;
        prevAltitude = Float.NaN;
        prevDistance = Float.NaN;
        prevLat = Double.NaN;
        prevLon = Double.NaN;

        TimeStamp startTime = new TimeStamp(workout.startTime);
        mStartTimeGMT = new TimeStamp(workout.startTime, "GMT");
        mTimeGMT = new TimeStamp(workout.startTime, "GMT");
        String sportName;
        // The TCX Sport attribute allows only Running, Biking or Other, so each workout type maps
        // to one of these. For example, Hiking becomes Running, Spinbike becomes Biking, and any
        // unlisted type becomes Other.
        switch (workout.type)
        {
            case "Walking":
            case "Hiking":
                sportName = "Running";
                break;
            case "Cycling":
            case "Spinbike":
                sportName = "Biking";
                break;
            case "Running":
            case "Treadmill":
            case "Nordic Ski":
                sportName = "Running";
                break;
            default:
                sportName = "Other";
                break;
        }
        mWriterTCX = null;
        mFileTCX = new File(Preferences.getStoragePath(context), "track_" + startTime.getFileName() + ".tcx");
        // An old file with the same name is deleted so createNewFile can succeed. If the delete
        // fails, createNewFile returns false and mWriterTCX stays null, so no XML is written,
        // although StartLap below still opens a scratch file.
        if(mFileTCX.exists()) lastDeleteOk = mFileTCX.delete();
        mFileName = mFileTCX.getAbsolutePath();
        try
        {
            boolean created = mFileTCX.createNewFile();
            if(created)
            {
                mWriterTCX = new OutputStreamWriter(new FileOutputStream(mFileTCX, false));
                mWriterTCX.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" +
                        "<TrainingCenterDatabase " +
                        "xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" " +
                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xsi:schemaLocation=\"" +
                        "http://www.garmin.com/xmlschemas/ActivityExtension/v2 " +
                        "http://www.garmin.com/xmlschemas/ActivityExtensionv2.xsd " +
                        "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 " +
                        "http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd" +
                        "\">\r\n" +
                        "<Activities>" +
                        "<Activity Sport=\"" + sportName + "\">" +
                        "<Id>" + mStartTimeGMT.getISO() + "</Id>\r\n");
            }
        }
        catch(IOException e)
        {
            // On failure the method returns before StartLap, so there is no lap file either, and
            // later calls write nothing.
            e.printStackTrace();
            mWriterTCX = null;
            mFileTCX = null;
            return;
        }
        // A null lap makes WriteLastLapTrackpoint do nothing, so the first lap starts with no
        // carried-over point.
        StartLap(workout, null);
    }

    public void StartLap(WorkoutData w, Lap lap)
    {
        // The lap start time is the wall clock at this call, not the workout's start time.
        mStartTimeGMT = new TimeStamp(System.currentTimeMillis(), "GMT");
        // These cumulative values are the baseline that EndLap subtracts when it has no Lap object
        // to read totals from.
        mTotalTimeSeconds = w.getTotalTimeSeconds();
        mDistanceMeters = w.getDistanceMeters();
        mCalories = w.getCalories();
        mWriterTrack = null;
        // For example, a path ending in track_X.tcx gives a scratch file ending in
        // track_X.tcx.lap.
        mFileTrack = new File(mFileName + ".lap");
        if(mFileTrack.exists()) lastDeleteOk = mFileTrack.delete();
        try
        {
            if(mFileTrack.createNewFile())
                mWriterTrack = new OutputStreamWriter(new FileOutputStream(mFileTrack, false));
        }
        catch(IOException e)
        {
            e.printStackTrace();
            mWriterTrack = null;
            mFileTrack = null;
        }
        // When a finished lap is passed in, its end point becomes the first trackpoint of the new
        // lap, so consecutive laps join up.
        WriteLastLapTrackpoint(w, lap);
    }

    public void EndLap(WorkoutData w, Lap lap)
    {
        if(mWriterTCX != null)
        {
            try
            {
                // This writes the lap's end point into the scratch file before the file is copied,
                // so it becomes the last point of the lap's Track.
                WriteLastLapTrackpoint(w, lap);

                if(lap != null)
                {
                    // A given Lap supplies its own duration and distance.
                    mTotalTimeSeconds = lap.duration;
                    mDistanceMeters = lap.distance;
                }
                else
                {
                    // With no Lap, the totals are current values minus the StartLap snapshot. For
                    // example, a snapshot of 1000 m and a current 2500 m give a lap of 1500 m.
                    mTotalTimeSeconds = w.getTotalTimeSeconds() - mTotalTimeSeconds;
                    mDistanceMeters = w.getDistanceMeters() - mDistanceMeters;
                }
                // Calories are always a delta. For example, 300 at lap start and 420 now write
                // 120, and the int cast truncates any fraction.
                mCalories = w.getCalories() - mCalories;
                // This header can only be written now, once the totals are known, which is why the
                // lap's trackpoints were held in the scratch file.
                mWriterTCX.write(
                        "<Lap StartTime=\"" + mStartTimeGMT.getISO() + "\">"
                                + "<TotalTimeSeconds>" + mTotalTimeSeconds + "</TotalTimeSeconds>"
                                + "<DistanceMeters>" + mDistanceMeters + "</DistanceMeters>"
                                + "<Calories>" + (int) mCalories + "</Calories>"
                                + "<Intensity>Active</Intensity>"
                                + "<TriggerMethod>Location</TriggerMethod>\r\n"
                                + "<Track>\r\n");
                if(mWriterTrack != null)
                {
                    try
                    {
                        // The writer must be flushed and closed before reading, or buffered
                        // trackpoints would be missing from the copy. Both sides use the platform
                        // default charset, which is UTF-8 on Android and matches the declared
                        // encoding.
                        mWriterTrack.flush();
                        mWriterTrack.close();
                        char[] buf = new char[16 * 1024];
                        FileInputStream fis = new FileInputStream(mFileTrack);
                        InputStreamReader isr = new InputStreamReader(fis);
                        while(true)
                        {
                            int len = isr.read(buf, 0, buf.length);
                            if(len == -1) break;
                            mWriterTCX.write(buf, 0, len);
                        }
                        isr.close();
                        fis.close();
                    }
                    catch(IOException e)
                    {
                        // A failed copy still lets the closing tags below be written, leaving the
                        // lap with a partial or empty Track.
                        e.printStackTrace();
                    }
                }
                mWriterTCX.write("</Track></Lap>\r\n");
                mWriterTCX.flush();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        // This runs even when there is no TCX writer, so the scratch file is always released and
        // deleted at lap end.
        if(mWriterTrack != null)
        {
            try
            {
                mWriterTrack.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            mWriterTrack = null;
        }
        if(mFileTrack != null)
        {
            if(mFileTrack.exists()) lastDeleteOk = mFileTrack.delete();
            mFileTrack = null;
        }
    }

    /**
     * Builds a trackpoint from the lap's end time, position, altitude and distance, but takes
     * heart rate, speed, cadence and power from the workout's current readings.
     */
    public void WriteLastLapTrackpoint(WorkoutData w, Lap lap)
    {
        // No lap means no point to carry over. This happens on the first StartLap from Create and
        // on the final EndLap from Close.
        if(mWriterTrack == null || lap == null) return;

        StringBuilder sb = new StringBuilder();
        sb.append("<Trackpoint>");
        // The time comes from the lap's end timestamp, not from the clock.
        TimeStamp time = new TimeStamp(lap.endTimeStamp, "GMT");
        sb.append("<Time>" + time.getISO() + "</Time>");
        if(!Double.isNaN(lap.endLat))
        {
            sb.append(
                    String.format(
                            Locale.ENGLISH,
                            "<Position><LatitudeDegrees>%.6f</LatitudeDegrees>"
                                    + "<LongitudeDegrees>%.6f</LongitudeDegrees></Position>",
                            lap.endLat, // latitude, must be in the range -90.0 and +90.0 degrees; -90 is south of the Earth's equator
                            lap.endLon // longitude, must be in the range -180.0 (inclusive) to +180.0 (exclusive) degrees.
                    ));
        }
        if(!Float.isNaN(lap.endAlt))
        {
            sb.append(
                    String.format(
                            Locale.ENGLISH,
                            "<AltitudeMeters>%.1f</AltitudeMeters>",
                            lap.endAlt // altitude in meters
                    ));
        }
        // The distance element appears only while the workout has a distance value, and it then
        // carries the lap's end distance.
        if(!Float.isNaN(w.distance))
        {
            sb.append(
                    String.format(
                            Locale.ENGLISH,
                            "<DistanceMeters>%.1f</DistanceMeters>",
                            lap.endDistance
                    ));
        }
        if(w.hr != WorkoutData.NO_VALUE)
        {
            sb.append(
                    String.format(Locale.ENGLISH,
                            "<HeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\">"
                                    + "<Value>%d</Value></HeartRateBpm>",
                            w.hr
                    ));
            sb.append("<SensorState>Present</SensorState>");
        }
        // The Extensions block is written only if at least one of speed, crank cadence, run
        // cadence or power is present. For example, with only speed it holds a single Speed
        // element.
        if(!(Float.isNaN(w.speed) && Float.isNaN(w.crankcadence) && Float.isNaN(w.runcadence) && Float.isNaN(w.power)))
        {
            sb.append("<Extensions><TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
            if(!Float.isNaN(w.speed)) sb.append(
                    String.format(
                            Locale.ENGLISH,
                            "<Speed>%.1f</Speed>",
                            w.speed
                    ));
            if(!Float.isNaN(w.crankcadence)) sb.append(
                    String.format(
                            Locale.ENGLISH,
                            "<Cadence>%d</Cadence>",
                            (int)w.crankcadence
                    ));
            // The run cadence is halved and truncated. For example, a stored 171 is written as 85.
            if(!Float.isNaN(w.runcadence)) sb.append(
                    String.format(
                            Locale.ENGLISH,
                            "<RunCadence>%d</RunCadence>",
                            (int)(w.runcadence / 2)
                    ));
            if(!Float.isNaN(w.power)) sb.append(
                    String.format(
                            Locale.ENGLISH,
                            "<Watts>%d</Watts>",
                            (int)w.power
                    ));
            sb.append("</TPX></Extensions>");
        }
        sb.append("</Trackpoint>\r\n");
        try
        {
            mWriterTrack.write(sb.toString());
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes one live trackpoint stamped with the current time into the lap scratch file. Along
     * the way it updates the public prev fields, so they always reflect what was last written.
     */
    public void WriteTrackpoint(WorkoutData w)
    {
        try
        {
            if(mWriterTrack != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("<Trackpoint>");
                mTimeGMT.now();
                // prevTime is updated for every point written, whereas the other prev fields below
                // change only when their element is written.
                prevTime = mTimeGMT.getTimeInMillis();
                sb.append("<Time>" + mTimeGMT.getISO() + "</Time>");
                if(w.locationValid)
                {
                    // The assignments inside the argument list store prevLat and prevLon only when
                    // a position is written, so a point without a valid location leaves the
                    // previous values unchanged.
                    sb.append(
                            String.format(
                                    Locale.ENGLISH,
                                    "<Position><LatitudeDegrees>%.6f</LatitudeDegrees>"
                                            + "<LongitudeDegrees>%.6f</LongitudeDegrees></Position>",
                                    prevLat = w.lat, // latitude, must be in the range -90.0 and +90.0 degrees; -90 is south of the Earth's equator
                                    prevLon = w.lon // longitude, must be in the range -180.0 (inclusive) to +180.0 (exclusive) degrees.
                            ));
                }
                if(!Float.isNaN(w.altitudeFiltered))
                {
                    // Stores the filtered altitude as prevAltitude when it is written; the
                    // unfiltered altitude appears only in the diagnostic comment.
                    sb.append(
                            String.format(
                                    Locale.ENGLISH,
                                    "<AltitudeMeters>%.1f</AltitudeMeters>",
                                    prevAltitude = w.altitudeFiltered // altitude in meters
                            ));
                }
                if(!Float.isNaN(w.distance))
                {
                    sb.append(
                            String.format(
                                    Locale.ENGLISH,
                                    "<DistanceMeters>%.1f</DistanceMeters>",
                                    prevDistance = w.distance
                            ));
                }
                if(w.hr != WorkoutData.NO_VALUE)
                {
                    sb.append(
                            String.format(Locale.ENGLISH,
                                    "<HeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\">"
                                            + "<Value>%d</Value></HeartRateBpm>",
                                    w.hr
                            ));
                    sb.append("<SensorState>Present</SensorState>");
                }
                if(!(Float.isNaN(w.speed) && Float.isNaN(w.crankcadence) && Float.isNaN(w.runcadence) && Float.isNaN(w.power)))
                {
                    sb.append("<Extensions><TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
                    if(!Float.isNaN(w.speed)) sb.append(
                            String.format(
                                    Locale.ENGLISH,
                                    "<Speed>%.1f</Speed>",
                                    w.speed
                            ));
                    if(!Float.isNaN(w.crankcadence)) sb.append(
                            String.format(
                                    Locale.ENGLISH,
                                    "<Cadence>%d</Cadence>",
                                    (int)w.crankcadence
                            ));
                    if(!Float.isNaN(w.runcadence)) sb.append(
                            String.format(
                                    Locale.ENGLISH,
                                    "<RunCadence>%d</RunCadence>",
                                    (int)(w.runcadence / 2)
                            ));
                    if(!Float.isNaN(w.power)) sb.append(
                            String.format(
                                    Locale.ENGLISH,
                                    "<Watts>%d</Watts>",
                                    (int)w.power
                            ));
                    sb.append("</TPX></Extensions>");
                }
                // diagnostic info kept as an XML comment inside the trackpoint
                sb.append("<!--")
                        .append(String.format(
                                Locale.ENGLISH,
                                "batt=%d usage=%.1f/h; sat=%d/%d acc=%.1fm fix=%d; alt=%.1fm age=%ds; ",
                                w.batteryPercent, // percent
                                (Float.isNaN(w.batteryUsage) ? -1 : w.batteryUsage), // %/hr
                                w.satUsed, w.satCount, // used / visible satellites
                                (Float.isNaN(w.locationAccuracy) ? -1 : w.locationAccuracy), // accuracy, meters
                                (w.satFix ? 1 : 0),
                                w.altitude, // m, unfiltered altitude
                                (System.currentTimeMillis() - w.locationTimestamp) / 1000 // location age, seconds
                        ))
                        .append(w.strydInfo)
                        .append("-->");
                // The diagnostic XML comment built above prints -1.0 for a NaN battery usage or
                // accuracy. The location age is elapsed milliseconds divided by 1000, so 2500 ms
                // shows as 2.
                sb.append("</Trackpoint>\r\n");
                try
                {
                    mWriterTrack.write(sb.toString());
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(NullPointerException e)
        {
            // A null workout, or a call before Create while mTimeGMT is still null, ends up here,
            // and that trackpoint is dropped.
            e.printStackTrace();
        }
    }

    public void Close(WorkoutData w)
    {
        // Ending the open lap with a null Lap computes its totals from the StartLap snapshot and
        // deletes the scratch file before the document is closed.
        EndLap(w, null);
        if(mWriterTCX != null)
        {
            try
            {
                // The Creator element is placed after the last Lap, inside Activity, before the
                // closing tags.
                mWriterTCX.write("<Creator xsi:type=\"Application_t\"><Name>Sporty Go App</Name><UnitId>0</UnitId><ProductID>1</ProductID><Version><VersionMajor>1</VersionMajor><VersionMinor>0</VersionMinor></Version></Creator>\r\n");
                mWriterTCX.write("</Activity></Activities></TrainingCenterDatabase>\r\n");
                mWriterTCX.flush();
                mWriterTCX.close();
                mWriterTCX = null;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                // The whole finished .tcx is compressed into memory first and then written out in
                // one go.
                byte[] buf = new byte[16 * 1024];
                FileInputStream fis = new FileInputStream(mFileTCX);
                BufferedInputStream bis = new BufferedInputStream(fis, 16 * 1024);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzos = new GZIPOutputStream(baos);
                while(true)
                {
                    int len = bis.read(buf, 0, buf.length);
                    if(len == -1) break;
                    gzos.write(buf, 0, len);
                }
                gzos.flush();
                gzos.close();
                bis.close();
                fis.close();
                byte[] gz = baos.toByteArray();
                baos.close();
                // For example, track_X.tcx becomes track_X.tcx.gz.
                File fileGZ = new File(mFileTCX + ".gz");
                try
                {
                    FileOutputStream fos = new FileOutputStream(fileGZ, false);
                    fos.write(gz, 0, gz.length);
                    fos.flush();
                    fos.close();
                    // The uncompressed .tcx is deleted only after the .gz file has been written
                    // without an exception.
                    if(mFileTCX.exists()) lastDeleteOk = mFileTCX.delete();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                // The reference is cleared even if the .gz write failed, in which case the .tcx
                // stays on disk.
                mFileTCX = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Discards the workout: closes both writers and deletes the scratch file and the .tcx without
     * writing any closing XML or a .gz file.
     */
    public void Trash()
    {
        if(mWriterTrack != null)
        {
            try
            {
                mWriterTrack.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            mWriterTrack = null;
        }
        if(mFileTrack != null)
        {
            if(mFileTrack.exists()) lastDeleteOk = mFileTrack.delete();
            mFileTrack = null;
        }
        if(mWriterTCX != null)
        {
            try
            {
                mWriterTCX.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            mWriterTCX = null;
        }
        if(mFileTCX != null)
        {
            if(mFileTCX.exists()) lastDeleteOk = mFileTCX.delete();
            mFileTCX = null;
        }
    }



}
