/*
 * Wraps one process-wide TextToSpeech engine in static state: init builds it on a low-priority
 * thread, the engine's completion callback sets mInitialized, and speak says text only once that
 * flag is true. The callback switches to English only when the current voice already uses English.
 * When there is no voice, or its language differs, the engine is marked usable as it is. Text
 * passed to speak before initialization finishes is logged and dropped.
 */
package org.ralverex.sportygo.service;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.Locale;

public class Speaker
{
	private static TextToSpeech mTextToSpeech;
	private static boolean mInitialized = false;

	public Speaker()
	{		
	}

	public static boolean isInitialized()
	{
		return mInitialized;
	}

	public static void init(final Context ctx)
	{
		// Returns early only once an earlier init has finished, because the flag is set in the
		// callback and not here.
		if (mInitialized)
			return;

		new Thread()
		{
			@Override
			public void run()
			{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

				try
				{
					mTextToSpeech = new TextToSpeech(ctx, status -> {
						if (status == TextToSpeech.SUCCESS)
						{
							try
							{
								Voice voice = mTextToSpeech.getVoice();
								String lang = Locale.ENGLISH.getISO3Language();
								if (voice != null)
								{
									if ((voice.getLocale() != null) && voice.getLocale().getISO3Language().equals(lang))
									{
										Log.i("TTS", "voice: " + voice.getName() + " lang=" + voice.getLocale().getISO3Language());
										// setLanguage reports LANG_MISSING_DATA or
										// LANG_NOT_SUPPORTED when English cannot be used; then
										// mInitialized stays false and speak stays silent.
										int iRet = mTextToSpeech.setLanguage(Locale.ENGLISH);
										if (iRet == TextToSpeech.LANG_MISSING_DATA || iRet == TextToSpeech.LANG_NOT_SUPPORTED)
										{
											Log.e("TTS", "The Language is not supported!");
										}
										else
										{
											Log.i("TTS", "Language set.");
											mInitialized = true;
										}
									}
									else
										mInitialized = true;
								}
								else
									mInitialized = true;
							}
							catch (Exception e)
							{
							    Log.e("TTS", "cannot set language");
							    e.printStackTrace();
							}
							Log.i("TTS", "Initialization success.");
						}
				    });
				}
				catch (Exception e)
				{
					Log.e("TTS", "exception on engine creation");
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void done()
	{
		// The flag is cleared before shutdown so speak stops using the engine.
		mInitialized = false;
		if (mTextToSpeech != null)
		{
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
		}
	}

	public static void speak(String text)
	{
		Log.i("TTS", "Speaking: " + text);
		if (mTextToSpeech != null && mInitialized)
		{
		    try
		    {
				// QUEUE_FLUSH drops any text still being spoken, so the newest message replaces
				// it.
				int iRet = mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "number");
				if (iRet == TextToSpeech.ERROR)
					Log.e("TTS", "Error in converting Text to Speech!");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
