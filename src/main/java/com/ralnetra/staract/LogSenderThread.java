/*
 * Background thread that periodically dumps logcat and uploads the lines not yet sent. setParams
 * must be called before start: with maxCount or maxErr left at 0, the loop never runs. Each round
 * sleeps, rereads the whole dump and posts it in slices of at most maxNum lines, starting at
 * sentLines. A failed post ends the round, so the same slice is retried after the next sleep. Only
 * this thread touches the counters, because SyncHttpClient runs the handler before post returns.
 */
package com.ralnetra.staract;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Every maxInterval seconds, reads the app's log and posts the lines not sent before to logUrl,
 * at most maxNum lines a post. Stops after maxCount posts or after maxErr failed posts.
 */
public class LogSenderThread extends Thread {
	public static String TAG = "LogSenderThread";
	private Context context;
	private String logUrl;
	private int maxNum, maxInterval, maxCount, maxErr;
	/**
	 * sentLines is the index in the dump up to which lines were posted; posts and errors count
	 * replies and bound the loops.
	 */
	private int sentLines = 0, posts = 0, errors = 0;

	public LogSenderThread(Context context) {
		this.context = context;
	}

	public void setParams(String logUrl, int maxNum, int maxInterval, int maxCount, int maxErr) {
		this.logUrl = logUrl;
		this.maxNum = maxNum;
		this.maxInterval = maxInterval;
		this.maxCount = maxCount;
		this.maxErr = maxErr;
	}

	@Override
	public void run() {
		SyncHttpClient client = new SyncHttpClient();
		while (posts < maxCount && errors < maxErr) {
			try {
				// The long multiplication keeps large intervals from overflowing int. An interrupt
				// ends the thread.
				Thread.sleep(maxInterval * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			List<String> lines = readLog();
			while (sentLines < lines.size() && posts < maxCount && errors < maxErr) {
				// For example, with sentLines 0, maxNum 50 and 120 lines, the slices are 0–50,
				// 50–100 and 100–120.
				final int end = Math.min(sentLines + maxNum, lines.size());
				StringBuilder batch = new StringBuilder();
				for (String line : lines.subList(sentLines, end)) {
					batch.append(line).append('\n');
				}
				RequestParams params = new RequestParams();
				params.put("package", context.getPackageName());
				params.put("log", batch.toString());
				// SyncHttpClient calls onSuccess or onFailure on this thread before post returns,
				// so sentLines is current at the check below.
				client.post(logUrl, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						sentLines = end;
						posts++;
					}

					@Override
					public void onFailure(Throwable throwable) {
						errors++;
						Log.d(TAG, "post failed: " + throwable);
					}
				});
				// On failure sentLines keeps its old value and differs from end.
				if (end != sentLines) {
					break; // failed: try again at the next interval
				}
			}
		}
		Log.d(TAG, "stopped after " + posts + " posts and " + errors + " errors");
	}

	private List<String> readLog() {
		List<String> lines = new ArrayList<String>();
		try {
			// -d dumps the buffer and exits, so the read loop ends; -v time adds timestamps. On
			// failure, whatever was read so far is returned, possibly nothing, and the round posts
			// nothing.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
		} catch (Exception e) {
			Log.d(TAG, "logcat failed: " + e);
		}
		return lines;
	}
}
