package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK: the stand-in sign-in answers at once, so no activity result is left to route.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
