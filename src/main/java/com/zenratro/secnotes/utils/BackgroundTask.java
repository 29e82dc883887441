/*
 * Runs onPreExecute on the calling thread, then doInBackground on this object's own single-thread
 * executor, then posts onPostExecute to the main looper. Calling execute again queues the next
 * background run behind the previous one on the same thread.
 */
package com.zenratro.secnotes.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundTask {
  private final ExecutorService executor;

  public BackgroundTask(String... params) {
    executor = Executors.newSingleThreadExecutor();
  }

  protected abstract void onPreExecute();

  protected abstract void doInBackground();

  protected abstract void onPostExecute();

  private void runInBackground() {
    onPreExecute();
    executor.execute(() -> {
      doInBackground();
      new Handler(Looper.getMainLooper()).post(this::onPostExecute);
    });
  }

  public void execute() {
    runInBackground();
  }
}
