package jp.co.pridavia.yearcard;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import jp.co.pridavia.yearcard.app.YearCardApplication;

/**
 * The host's part that Robolectric leaves out: like Android, it creates the manifest's content
 * providers (Firebase's init provider) before the application's own onCreate runs, and it lets
 * Retrofit see the device it runs on (Retrofit knows Android by the VM's name and only then hands
 * its callbacks to the main thread).
 */
public class HostedApplication extends YearCardApplication {

    @Override
    public void onCreate() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
            System.setProperty("java.vm.name", vm);
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                ((ContentProvider) Class.forName(info.name).newInstance()).attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
