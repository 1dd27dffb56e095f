package net.bradalin.android.foundation.ui.gallery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.bradalin.android.foundation.util.TaskManager;

/**
 * A bitmap drawable decoded from a stream off the UI thread. Images larger than MAX_SIZE on a side
 * are subsampled by a power of two to fit it.
 */
public class TileBitmapDrawable extends BitmapDrawable {

    public interface OnInitializeListener {
        void onStartInitialization();

        void onEndInitialization();

        void onError(Exception ex);
    }

    private static final int MAX_SIZE = 2048;

    public TileBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Shows the placeholder (when not null), decodes the stream on the gallery executor (one
     * thread, so images attached one after another reach their views in that order) and closes it,
     * then sets the decoded drawable on the view. The listener hears of the start, then of the end
     * or of the error, on the UI thread.
     */
    public static void attachTileBitmapDrawable(final ImageView imageView, InputStream is, Drawable placeHolder,
            final OnInitializeListener listener) {
        if (placeHolder != null) {
            imageView.setImageDrawable(placeHolder);
        }
        listener.onStartInitialization();
        new AsyncTask<InputStream, Void, Object>() {
            @Override
            protected Object doInBackground(InputStream... params) {
                try {
                    return decode(params[0]);
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Bitmap) {
                    imageView.setImageDrawable(new TileBitmapDrawable(imageView.getResources(), (Bitmap) result));
                    listener.onEndInitialization();
                } else {
                    listener.onError((Exception) result);
                }
            }
        }.executeOnExecutor(TaskManager.EXECUTOR_GALLERY, is);
    }

    private static Bitmap decode(InputStream is) throws IOException {
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } finally {
            is.close();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode image.");
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image.");
        }
        return bitmap;
    }
}
