/*
 * Wraps the platform BiometricPrompt.Builder constructor in a static factory that takes a Context.
 */
package app.media;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public final class BiometricPromptFactory {

    public static BiometricPrompt.Builder createBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
