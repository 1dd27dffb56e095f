/*
 * Displays one image inside a gallery pager page. onCreateView builds a frame holding a spinner
 * and a zoomable TouchImageView, shows the spinner, and starts ThumbTask on the gallery executor;
 * ThumbTask fetches a large cached thumbnail that is then fitted to the view. When the page
 * becomes visible, a full-resolution load is posted FULL_RES_LOAD_DELAY milliseconds later, and
 * FullResTask opens the cached original in place of the thumbnail. Becoming invisible cancels a
 * started full-resolution task, and onPause drops any pending post. Both tasks touch the views
 * only when isSafe() holds, and a failed thumbnail or decode swaps in an alert image.
 */
package net.bradalin.android.app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.bradalin.android.app.files.File;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.ui.MaterialProgressDrawable;
import net.bradalin.android.foundation.ui.gallery.TileBitmapDrawable;
import net.bradalin.android.foundation.ui.gallery.TouchImageView;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.android.foundation.util.Thumbnailer;
import net.bradalin.app.R;

public class ImageFragment extends BradalinFragment<ABradalinApp> {
    private static final String TAG = ImageFragment.class.getName();
    /**
     * Milliseconds between the visible hint and the start of FullResTask.
     */
    public static final long FULL_RES_LOAD_DELAY = 1000;

    FrameLayout content;
    TouchImageView view;
    ImageView progress;
    MaterialProgressDrawable progressDrawable;
    /**
     * Bound to the looper of the thread that creates the fragment, which runs the delayed start;
     * onPause clears all of its posts.
     */
    Handler delayHandler = new Handler();
    /**
     * Set only by the delayed runnable and cleared when the page stops being visible, so the
     * hidden page can cancel it.
     */
    FullResTask fullResTask;

    File file;
    String mount;
    /**
     * Folder of the image, joined with file.name to build the remote path used as cache key; it
     * may be null, together with mount.
     */
    String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // These argument keys must match the ones BradalinGalleryActivity.MediaListAdapter puts into
        // the bundle. Mount and path may be absent when the adapter had neither.
        this.file = (File) args.getSerializable(Constants.ARG_FILE);
        this.mount = args.getString(Constants.ARG_MOUNT);
        this.path = args.getString(Constants.ARG_PATH);
    }

    @Override
    protected void onAttachDo(Context activity) {

    }

    @Override
    public void onPause() {
        // Passing null removes every pending runnable, so a delayed full-resolution load cannot
        // start on a paused page.
        delayHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Must run after content is inflated, since the spinner is added to it.
     */
    private void setupProgress() {
        progress = new ImageView(getActivity());
        progressDrawable = new MaterialProgressDrawable(getActivity(), progress);

        progressDrawable.setColorSchemeColors(
                getResources().getColor(R.color.bradalin_primary),
                getResources().getColor(R.color.bradalin_primary_dark)
        );
        progressDrawable.updateSizes(MaterialProgressDrawable.LARGE);
        progressDrawable.setBackgroundColor(Color.TRANSPARENT);
        progressDrawable.setAlpha(255);

        progress.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));
        progress.setBackgroundColor(Color.TRANSPARENT);
        progress.setScaleType(ImageView.ScaleType.CENTER);

        progress.setImageDrawable(progressDrawable);
        content.addView(progress);
    }

    /**
     * Added after the spinner, so it sits above it in the FrameLayout; showProgress, showImage and
     * showFail switch which of the two is visible.
     */
    private void setupImage() {
        view = new TouchImageView(getActivity());

        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        view.setMaxScale(4.0f);
        content.addView(view);
    }

    /**
     * Builds a matrix that scales the drawable uniformly to fit inside the view and centers it.
     * For a 2000x1000 image in a 1080x1920 view, the scale is min(1080/2000, 1920/1000) = 0.54, so
     * the image is drawn at 1080x540 and shifted down by (1920 - 540) / 2 = 690 pixels.
     */
    private void scaleToFit() {
        Rect viewRect = new Rect();
        RectF viewRectF = new RectF();
        RectF imageRect = new RectF();

        view.getDrawingRect(viewRect);
        viewRectF.left = 0;
        viewRectF.top = 0;
        viewRectF.right = viewRect.width();
        viewRectF.bottom = viewRect.height();

        // This only works once TileBitmapDrawable has attached its drawable to the view, which is
        // why it is called from onEndInitialization.
        TileBitmapDrawable drawable = (TileBitmapDrawable)view.getDrawable();

        imageRect.left = 0;
        imageRect.top = 0;
        imageRect.right = drawable.getIntrinsicWidth();
        imageRect.bottom = drawable.getIntrinsicHeight();

        Matrix matrix = new Matrix();

        matrix.setRectToRect(imageRect, viewRectF, Matrix.ScaleToFit.CENTER);

        view.setImageMatrix(matrix);
    }

    /**
     * Hands the stream to TileBitmapDrawable. The thumbnail passes scaleToFit as true and the
     * full-resolution image passes false. A decode error falls back to showFail.
     */
    private void showImage(InputStream is, final boolean scaleToFit) {
        view.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        progressDrawable.stop();
        TileBitmapDrawable.attachTileBitmapDrawable(view, is, null, new TileBitmapDrawable.OnInitializeListener() {
            @Override
            public void onStartInitialization() {

            }

            @Override
            public void onEndInitialization() {
                if (scaleToFit) {
                    scaleToFit();
                }
            }

            @Override
            public void onError(Exception ex) {
                showFail();
            }
        });
    }

    private void showFail() {
        view.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        progressDrawable.stop();
        // The alert image gets empty callbacks, so an error while showing it is ignored and cannot
        // lead back into showFail.
        TileBitmapDrawable.attachTileBitmapDrawable(view, getResources().openRawResource(R.raw.ic_big_alert), null, new TileBitmapDrawable.OnInitializeListener() {
            @Override
            public void onStartInitialization() {

            }

            @Override
            public void onEndInitialization() {

            }

            @Override
            public void onError(Exception ex) {

            }
        });
    }

    private void showProgress() {
        view.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progressDrawable.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        content = (FrameLayout)inflater.inflate(R.layout.frag_gallery_image, null);
        // Order matters: content must exist before the two views are added, and both views must
        // exist before showProgress toggles them.
        setupProgress();
        setupImage();
        showProgress();

        // Every view creation starts a thumbnail load, so a page rebuilt by the pager shows its
        // thumbnail again before any full-resolution load.
        tasks.add(new ThumbTask()).executeOnExecutor(TaskManager.EXECUTOR_GALLERY);

        return content;
    }

    protected class ThumbTask extends BradalinTask<Void, InputStream> {
        public ThumbTask() {
            super(ImageFragment.this.tasks());
        }

        @Override
        protected InputStream doWork(Void... params) throws Exception {
            Log.d(TAG, "Start loading thumb " + file.name);
            // The cache key is the mount, the full remote path, the modification time in
            // milliseconds and the size, so a changed file maps to a different entry; the last
            // argument requests the huge thumbnail.
            return app().cache().get(
                    mount,
                    PathUtils.join(path, file.name),
                    file.mtime.getTime(),
                    file.size,
                    Thumbnailer.THUMB_SIZE_HUGE
            );
        }

        @Override
        protected void onError(Exception err) {
            if (isSafe()) {
                app().toast(getActivity(), R.string.error_image_load);
                showFail();
            }
        }

        @Override
        protected void onSuccess(InputStream result) {
            // On success the stream passes to TileBitmapDrawable; when isSafe() is false no view
            // takes it and this task has to close it.
            if (isSafe()) {
                Log.d(TAG, "Setting thumb " + file.name);
                showImage(result, true);
            } else {
                close(result);
            }
        }
    }

    protected class FullResTask extends BradalinTask<Void, InputStream> {
        public FullResTask() {
            super(ImageFragment.this.tasks());
        }

        @Override
        protected InputStream doWork(Void... params) throws Exception {
            Log.d(TAG, "Start loading fullres " + file.name);
            // Same key as ThumbTask, but with null in place of a thumbnail size; the returned
            // local path is opened directly as a stream.
            String cachedPath = app().cache().getPath(
                    mount,
                    PathUtils.join(path, file.name),
                    file.mtime.getTime(),
                    file.size,
                    null
            );
            return new FileInputStream(cachedPath);
        }

        @Override
        protected void onError(Exception err) {
            // Failures are only logged, and the thumbnail stays on screen.
            Log.w(TAG, "Failed to load fullres.", err);
        }

        @Override
        protected void onSuccess(InputStream result) {
            Log.d(TAG, "Setting fullres " + file.name);
            if (isSafe()) {
                showImage(result, false);
            } else {
                close(result);
            }
        }
    }

    /** A stream that no view takes any more is closed. */
    private static void close(InputStream is) {
        try {
            is.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Returns the same bitmap for ORIENTATION_UNDEFINED, ORIENTATION_NORMAL and any unknown value.
     * Every other code produces a new bitmap, and the input is left as it is.
     */
    protected Bitmap fixOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        Bitmap rv = null;

        // Rotating by 90 or 270 swaps the output's dimensions; for example, ROTATE_90 on a 400x300
        // bitmap gives a 300x400 one. TRANSPOSE rotates by 90 and then mirrors horizontally, and
        // TRANSVERSE rotates by -90 and then mirrors.
        switch (orientation) {
            // default sits with UNDEFINED and NORMAL, so unknown codes fall through to returning
            // the input.
            default:
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                rv = bitmap;
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                rv = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                rv = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                rv = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                rv = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                rv = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                rv = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                rv = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                break;
        }

        return rv;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The superclass is told about visibility only on API 15 and above; the delayed load below
        // runs on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            super.setUserVisibleHint(isVisibleToUser);
        }

        if (isVisibleToUser) {
            // load the full resolution image after a short delay
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fullResTask = new FullResTask();
                    tasks.add(fullResTask).executeOnExecutor(TaskManager.EXECUTOR_GALLERY);
                }
            }, FULL_RES_LOAD_DELAY);
        } else {
            if (fullResTask != null) {
                // Cancels a full-resolution load that has already started and forgets it.
                fullResTask.cancel();
                fullResTask = null;
            }
        }
    }
}
