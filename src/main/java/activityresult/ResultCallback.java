package activityresult;

import android.annotation.SuppressLint;

import options.LaunchOptions;

public abstract class ResultCallback<O> {
    public abstract void onCancelled();

    public abstract void onResult(@SuppressLint("UnknownNullness") O o, LaunchOptions options);

    public void deliver(@SuppressLint("UnknownNullness") O o) {
        onResult(o, null);
    }
}
