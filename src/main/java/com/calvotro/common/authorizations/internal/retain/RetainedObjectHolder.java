package com.calvotro.common.authorizations.internal.retain;

import android.support.v4.app.Fragment;

/**
 * A non-view-related retained Fragment to be used to hold a shared object,
 * which is cleared when the Fragment is destroyed.
 */
public class RetainedObjectHolder<T extends Retainable> extends Fragment {
    private T retainedObject;

    public RetainedObjectHolder() {
        // A retained instance survives configuration changes such as rotation, so onDestroy, and
        // with it onCleared, runs only when the fragment is finally destroyed.
        setRetainInstance(true);
    }

    public static <T extends Retainable> RetainedObjectHolder<T> newInstance() {
        return new RetainedObjectHolder<T>();
    }

    public void setRetainedObject(T retainedObject) {
        this.retainedObject = retainedObject;
    }

    public T getRetainedObject() {
        return retainedObject;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling after the call means each held object is cleared at most once.
        if (retainedObject != null) {
            this.retainedObject.onCleared();
            this.retainedObject = null;
        }
    }
}
