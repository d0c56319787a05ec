/*
 * Robolectric host glue (not app code): Android creates the manifest's content providers before
 * Application.onCreate, and Robolectric does not. This shadow does it first, in Android's initOrder,
 * so that the libraries that start from a provider (Facebook's FacebookInitProvider, Firebase's
 * FirebaseInitProvider) are initialised as on a device. Each test is a new process on a device,
 * so androidx's FileProvider, which keeps its roots in a static cache, first loses those of the
 * previous test's folders. Named in robolectric.properties.
 */
package hostglue;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    @Implementation
    protected void callApplicationOnCreate(Application app) {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
                for (ProviderInfo info : providers) {
                    ContentProvider provider = (ContentProvider) app.getClassLoader()
                            .loadClass(info.name).getDeclaredConstructor().newInstance();
                    provider.attachInfo(app, info);
                    for (String authority : info.authority.split(";")) {
                        ShadowContentResolver.registerProviderInternal(authority, provider);
                    }
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        app.onCreate();
    }
}
