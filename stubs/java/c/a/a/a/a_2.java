package c.a.a.a;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for an activity lifecycle hook of a third-party SDK that cannot be identified (the
 * name is obfuscated and no library on the class path has this shape). BaseActivity calls
 * a(Activity) in onCreate, c(Activity) in onResume and b(Activity) in onDestroy; all do nothing.
 */
public class a_2 {
    private static a_2 instance;

    private a_2() {
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(Activity activity) {
    }

    public void b(Activity activity) {
    }

    public void c(Activity activity) {
    }
}
