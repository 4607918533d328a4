/*
 * Shows a splash dialog for one entry picked at random from paired package and image arrays,
 * skipping the host app's own package.
 */
package cu.chuoi.huhusdk;

import android.content.Context;

import java.util.Random;

public class HuhuSDK {

    private static Context mContext = null;

    /**
     * The context must be set here before showSplashAds is called, because showSplashAds reads
     * mContext.
     */
    public static void init(Context context) {
        mContext = context;
    }

    public static void showSplashAds() {
        String[] pkgName = {
                "pub:",
                "com.torredor.fast",
                "pub:",
                "pub:"
        };

        // Each image is indexed in parallel with pkgName, so one selectedItem picks a matching
        // package and image.
        int[] resImage = {
                R.drawable.lullaby,
                R.drawable.flash_alert,
                R.drawable.always_ondisplay,
                R.drawable.nursery_rhymes
        };

        Random rnd = new Random();

        // Pick a random entry other than this app's own package
        int selectedItem = rnd.nextInt(pkgName.length);
        // The index is drawn again while the entry equals the host package, ignoring case. For
        // example, if index 1 matches the running app, another index is drawn.
        while (pkgName[selectedItem].equalsIgnoreCase(mContext.getPackageName())) {
            selectedItem = rnd.nextInt(pkgName.length);
        }

        SplashAdsDialog splashAdsDialog = new SplashAdsDialog(mContext);
        splashAdsDialog.showWithContentAds(pkgName[selectedItem], resImage[selectedItem]);
    }
}
