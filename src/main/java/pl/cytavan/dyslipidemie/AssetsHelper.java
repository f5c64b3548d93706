package pl.cytavan.dyslipidemie;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens PDFs bundled in the assets in a viewer app.
 */
public class AssetsHelper {
    private static final String TAG = "Assets";

    /**
     * The copy is named after the last path part, so "www/ulotka.pdf" becomes "ulotka.pdf", and it
     * overwrites any earlier copy of that name.
     */
    public static void openPdfFromAssets(Context context, String pdfPath) {
        // A viewer app cannot read this app's assets, so the PDF is copied out to the external
        // files folder first.
        File file = new File(context.getExternalFilesDir(null), new File(pdfPath).getName());
        try (InputStream in = context.getAssets().open(pdfPath);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at the end of the asset.
            for (int read; (read = in.read(buffer)) != -1; )
                out.write(buffer, 0, read);
        } catch (IOException e) {
            Log.w(TAG, "cannot copy " + pdfPath, e);
            // A missing asset or a failed copy leaves no viewer started.
            return;
        }

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(file), "application/pdf");
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // With no PDF viewer on the device, it is only logged and the app goes on.
            Log.w(TAG, "no activity for " + pdfPath);
        }
    }
}
