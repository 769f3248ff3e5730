/*
 * Receives each sound a user taps so it can be recorded as recently used.
 */
package com.evrevik.broadcast.sounds_packs;

import android.content.Context;

import com.evrevik.api.models.Sound;

public interface SoundsPackRecents {
    void addRecentSound(Context context, Sound sound);
}
