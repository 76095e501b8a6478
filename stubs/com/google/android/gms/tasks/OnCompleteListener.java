package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/** Stand-in for Google Play services' tasks (a sign-in service, not rebuilt here). */
public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
