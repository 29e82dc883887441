/*
 * Abstract receiver for a result of type O or a cancellation; deliver passes the result on to
 * onResult with null options.
 */
package activityresult;

import android.annotation.SuppressLint;

import androidx.core.app.ActivityOptionsCompat;

public abstract class ResultCallback<O> {
    public abstract void onCancelled();

    public abstract void onResult(@SuppressLint("UnknownNullness") O o, ActivityOptionsCompat options);

    public void deliver(@SuppressLint("UnknownNullness") O o) {
        onResult(o, null);
    }
}
