/*
 * Keeps one shared settings object for the process, built lazily by getInstance from the
 * application context. It holds the device's current language code and a usingFallback flag. That
 * flag is raised when the debuggable check passes or the signature check returns false. The first
 * getInstance call runs the constructor; each later call only replaces contextRef. The remaining
 * public fields keep their declared defaults unless other code assigns them.
 */
package app.connect.probe;

import android.content.Context;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AppInfoHolder {

    public static AppInfoHolder instance;

    public WeakReference<Context> contextRef;
    public double weightFirst = 0.0;
    public double weightSecond = 0.0;

    public boolean usingFallback = false;
    public boolean checked = false;
    /** Downloads take the item's audio link as it is, without the lookup stages. */
    public boolean directDownload = false;
    public String language;

    public AppInfoHolder(Context context) {
        // the reference is not kept here; contextRef is only set on later getInstance calls
        new WeakReference<>(context);
        language = StringResources.getString(context, R.string.CitationWereTelecommunications);
        updateLanguage();

        // Debuggable builds set the flag without running the signature check, so SignatureChecker
        // is only consulted for non-debuggable builds.
        if (NeededBeginningsDictionarycom.isDebuggable(context)) {
            usingFallback = true;
        } else {
            SignatureChecker signatureChecker = new SignatureChecker();
            if (!signatureChecker.checkSignature(context)) {
                usingFallback = true;
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances. The application
     * context is stored rather than the caller's, so no activity is held here.
     */
    public static synchronized AppInfoHolder getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfoHolder(context.getApplicationContext());
        } else {
            instance.contextRef = new WeakReference<>(context.getApplicationContext());
        }
        return instance;
    }

    public final void updateLanguage() {
        // Lowercasing with Locale.ENGLISH avoids locale-specific case rules. For a default locale
        // of en_US this stores "en".
        language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
    }
}
