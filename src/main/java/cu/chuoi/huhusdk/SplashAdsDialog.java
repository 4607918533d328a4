/*
 * Title-less dialog that shows one image. A tap on the image opens the store app and then closes
 * the dialog. A tap outside the image closes it too.
 */
package cu.chuoi.huhusdk;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows one cross-promotion image; a tap on it opens the store for its entry.
 */
public class SplashAdsDialog extends Dialog {

    public SplashAdsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    /**
     * A "pub:" entry searches the store for a publisher, any other entry is a package id.
     */
    public void showWithContentAds(final String pkgName, int resImage) {
        ImageView imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(resImage);
        imageView.setOnClickListener(v -> {
            String query = pkgName.startsWith("pub:") ? "search?q=" : "details?id=";
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query + pkgName)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            dismiss();
        });
        setContentView(imageView);
        show();
    }
}
