/*
 * Full-screen pager of images. It shows either one local file named by the "EXTRA_PATH" extra, or
 * a serialized list of EventInfo under "images" opened at "position". ImagePagerAdapter builds one
 * ScaleView page per entry in list, and loadImage fills it through Glide. Each page selection
 * updates position, the "n/total" counter and imageName, which saveImage uses. A long press on an
 * image, or onMore, opens a bottom dialog for sharing or saving. Remote images are saved from the
 * displayed drawable, while local files are copied into the gallery by saveImageToGallery.
 * initView must run before initData, because initData uses adapter and tvCount.
 */
package com.dralebex.dralebex.view;

import app.model.MediaFile;

import app.message.EventInfo;
import app.message.StatusDisplay;

import app.media.AppUtils;
import app.media.BitmapUtils;
import app.media.FileUtils;
import app.media.Logger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.NoScrollViewPager;
import com.dralebex.dralebex.widget.ScaleView;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.RxViews;

public class ImageActivity extends RxAppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, ScaleView.OnLongClickListener {


    private String TAG = "ImageActivity>>";

    private TextView tvCount;
    private NoScrollViewPager vpImage;
    private ImagePagerAdapter adapter;
    /**
     * Backing data for the adapter; getCount reads its size, so it must be filled before
     * notifyDataSetChanged.
     */
    public ArrayList<EventInfo> list = new ArrayList<>();
    /**
     * Index of the shown page; -1 when neither saved state nor intent supplies one.
     */
    private int position;
    private Vibrator vibrator;
    private AlertDialog alertDialog;
    private String path;
    /**
     * isLocal is true only for the single EXTRA_PATH image; it decides which save path the dialog
     * uses and whether saving is offered. isFinishActivity is set when the counter is tapped.
     */
    private boolean isLocal = false, isFinishActivity = false;
    /**
     * -1 means no error image was passed, so loadImage falls back to ic_show_default_bg.
     */
    private int defaultErrorImageID = -1;
    /**
     * Stays empty until a page is selected through handlerSelectedImage.
     */
    private String imageName = "";

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Last object the pager reported as primary, that is, the page now on screen; onMore reads
         * it.
         */
        private View primaryView;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without a parent and added by hand. The view itself is the key
            // object, which is why isViewFromObject compares identity.
            View view = LayoutInflater.from(ImageActivity.this).inflate(R.layout.layout_image_item, null);
            ScaleView imageView = view.findViewById(R.id.ivImageItem);
            ProgressBar pbLoading = view.findViewById(R.id.pbImageLoading);
            // The position is passed along so loadImage can read that entry's type and
            // orientation.
            loadImage(list.get(position).getImageUrl(), imageView, position);
            container.addView(view);
            imageView.setLongClickListener(ImageActivity.this);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int i, Object o) {
            try {
                // A failed removal is only logged, so paging goes on.
                viewGroup.removeView((View) o);
            } catch (Exception e) {
                Logger.logInfo(TAG, "destroyItem: error");
            }

        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            primaryView = (View) object;
        }

        public View getPrimaryView() {
            return primaryView;
        }
    }


    @Override
    public void onPageSelected(int i) {
        Logger.logDebug(TAG, "onPageSelected: " + i + ">>");
        // Keeps the selected index on the pager view as its tag.
        vpImage.setTag(i);
        handlerSelectedImage(i);

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private void handlerSelectedImage(int i) {
        // Out-of-range indexes are ignored. With 3 images, i = 1 sets the counter to "2/3", and i
        // = 3 changes nothing.
        if (i >= 0 && list.size() > i) {
            EventInfo eventInfo = list.get(i);
            // File name for saveImage, built from the event's uid and timestamp with a .png
            // suffix.
            imageName = MediaFile.buildDurationName(eventInfo.getUid(), eventInfo.getTimeStamp(), ".png");
            position = i;
            tvCount.setText((position + 1) + "/" + list.size());
        }

    }

    public void loadImage(String imageUrl, ImageView imageView, int id) {

        int defaulImg;

        if (defaultErrorImageID == -1) {
            defaulImg = R.drawable.ic_show_default_bg;
        } else {
            defaulImg = defaultErrorImageID;
        }
        // Entries without a type skip the status lookup: Glide loads the URL straight into the
        // view, with the default or passed-in error image.
        if (list.get(id).getType() == null) {
            RequestOptions options = new RequestOptions().error(defaulImg).override(Target.SIZE_ORIGINAL);
            Glide.with(this).load(imageUrl).apply(options).into(imageView);
            return;
        }
        // The status icon serves both as Glide's error drawable and as the image the failure
        // listener sets by hand.
        StatusDisplay statusDisplay = EventInfo.getStatusDisplay(list.get(id));
        int errorImgID = statusDisplay.iconRes;
        RequestOptions options = new RequestOptions().error(statusDisplay.iconRes).override(Target.SIZE_ORIGINAL);
        // The image is loaded as a Bitmap into a SimpleTarget, so it can be rotated before display
        // instead of being drawn as-is.
        Glide.with(this).asBitmap().load(imageUrl).apply(options).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                imageView.setImageResource(errorImgID);
                // Returning false lets Glide go on with its own failure handling after the error
                // icon is set.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false lets the target below receive the bitmap.
                return false;
            }
        }).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Show the bitmap turned to the event's orientation
                Bitmap bitmap = BitmapUtils.rotateBitmap(resource, list.get(id).getOrientation());
                // The rotated copy is shown; the orientation comes from the same list entry the
                // URL came from.
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        // Both views are routed into onClick, which only has a case for tvCount.
        RxViews.clicks(vpImage).subscribe((obj) -> {
            onClick(vpImage);
        });

        RxViews.clicks(tvCount).subscribe((obj) -> {
            onClick(tvCount);
        });
    }

    private void initData(Bundle savedInstanceState) {

        // Restored state wins over the intent, so the viewer returns to the same page after being
        // recreated.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        } else {
            position = getIntent().getIntExtra("position", -1);
        }
        defaultErrorImageID = getIntent().getIntExtra("defaultErrorImageID", -1);
        path = getIntent().getStringExtra("EXTRA_PATH");
        // A non-empty local path replaces the list with one entry holding only that path; position
        // is not checked in this branch.
        if (!TextUtils.isEmpty(path)) {
            isLocal = true;
            list.clear();
            EventInfo eventInfo = new EventInfo();
            eventInfo.setImageUrl(path);
            list.add(eventInfo);
            adapter.notifyDataSetChanged();
        } else {
            // With no position extra, the list stays empty and the pager shows no pages.
            if (position != -1) {
                // The caller must send "images" together with "position", because addAll throws on
                // a null list.
                List<EventInfo> events = (List<EventInfo>) getIntent().getSerializableExtra("images");
                list.addAll(events);
                // An index outside the list closes the viewer. For example, position 5 with 3
                // images calls finish.
                if (position >= 0 && list != null && list.size() > position) {
                    tvCount.setText((position + 1) + "/" + list.size());
                    adapter.notifyDataSetChanged();
                    // handlerSelectedImage is called directly because setCurrentItem to the item
                    // already shown, such as 0, does not trigger onPageSelected.
                    vpImage.setCurrentItem(position);
                    handlerSelectedImage(position);
                } else {
                    finish();
                }
            }
        }
    }

    private void initView() {
        vpImage = findViewById(R.id.vpImage);
        tvCount = findViewById(R.id.tvCount);
        adapter = new ImagePagerAdapter();
        vpImage.setAdapter(adapter);
        // Looked up through the application context; vibrate uses it on every long press.
        vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image);
        initView();
        initEvent();
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (alertDialog != null) {

            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // A down event that no child view consumes closes the viewer straight away.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
        }

        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvCount:
                isFinishActivity = true;
                finish();
                break;
            default:
                break;
        }
    }

    private void saveImage(Drawable drawable) {
        String storageRoot = MediaFile.getStorageDir();

        Bitmap bitmap;
        try {
            // A drawable that cannot be converted ends the save with no message.
            bitmap = AppUtils.drawableToBitmap(drawable);
        } catch (Exception e) {
            return;
        }

        try {
            // Writes under the storage directory using the current page's imageName. On success,
            // the toast shows the directory path.
            AppUtils.saveBitmap(bitmap, storageRoot, imageName);
        } catch (IOException e) {
            e.printStackTrace();
            App.showToast(getString(R.string.picture_save_error_zh));
            return;
        }

        App.showToast(storageRoot);
    }

    private void shareImage(Drawable drawable) {
        Bitmap bitmap;
        try {
            bitmap = AppUtils.drawableToBitmap(drawable);
        } catch (Exception e) {
            return;
        }
        String imagePath = FileUtils.getShareDirPath();
        // The share folder is emptied before each share, so only the newest image stays there; if
        // the folder does not exist, it is created.
        File file = new File(imagePath);
        // Keep only the image being shared in the share folder
        if (!file.exists()) {
            file.mkdirs();
        } else {
            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                for (File childFile : childFiles) {
                    childFile.delete();
                }
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // The name holds the time to the second, from a pattern that contains a space and colons.
        String imageName = "share_" + format.format(date) + ".png";
        String path = AppUtils.saveBitmapToPath(bitmap, imagePath, imageName);
        // The path returned by saveBitmapToPath is handed to the share chooser under the app name
        // and the share text.
        AppUtils.shareFile(this, getString(R.string.app_name), getString(R.string.to_share), getString(R.string.to_share), path);
    }

    @SuppressLint("CheckResult")
    private void showShareAndSaveImageDialog(Drawable drawable) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_share_dialog, null);
        TextView tvShare = view.findViewById(R.id.tvShare);
        TextView tvSaveToGallery = view.findViewById(R.id.tvSaveToGallery);
        TextView tvCancel = view.findViewById(R.id.btnCancel);

        // Each view carries the dialog in its tag; the cancel listener reads it back from there.
        tvShare.setTag(dialog);
        tvSaveToGallery.setTag(dialog);
        tvCancel.setTag(dialog);
        // A local image can only be saved to the gallery when it lies in the app's own data folder
        if (isLocal) {
            // For a package name p, the prefix is "Android/data/p". Local files outside that
            // folder hide the save option.
            String savePathPrex = String.format(Locale.getDefault(), "Android/data/%s", getPackageName());
            if (path.contains(savePathPrex)) {
                tvSaveToGallery.setVisibility(View.VISIBLE);
            } else {
                tvSaveToGallery.setVisibility(View.GONE);

            }
        } else {
            tvSaveToGallery.setVisibility(View.VISIBLE);
        }
        RxViews.clicks(tvShare).subscribe(o -> {
            shareImage(drawable);
            dialog.cancel();
        });

        RxViews.clicks(tvSaveToGallery).subscribe((obj) -> {
            // Local files are copied from their path, while remote images are saved from the
            // drawable already on screen.
            if (isLocal) {
                saveImageToGallery(ImageActivity.this, new File(path));
            } else {
                saveImage(drawable);
            }
            dialog.cancel();
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog tag = (AlertDialog) view.getTag();
                if (tag != null) {
                    tag.cancel();
                }
            }
        });


        // A touch outside cancels the dialog. The key listener returns false, so Back keeps its
        // default behaviour.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // show() comes before the window changes and setContentView, so the dialog's window exists
        // when gravity, full screen width and animation are applied.
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams attributes = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        attributes.width = dm.widthPixels;
        window.setAttributes(attributes);
        window.setWindowAnimations(R.style.AlertDialogAnim);
        dialog.setContentView(view);
        // Only the latest dialog is kept, so onDestroy and onSaveInstanceState can dismiss it.
        alertDialog = dialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the page index is saved; the dialog is dismissed rather than restored.
        outState.putInt("position", position);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onLongClick(ScaleView view) {
        // Uses the drawable the ScaleView shows now, so a page that is still loading shares or
        // saves whatever it currently shows.
        showShareAndSaveImageDialog(view.getDrawable());
        vibrate();
    }

    private void vibrate() {
        // A 100 millisecond buzz to confirm the long press.
        vibrator.vibrate(100);
    }

    public void onMore(View view) {
        // Finds the ScaleView in the page now on screen and acts as if it had been long-pressed.
        // It does nothing if no page is primary yet or the page root is not a RelativeLayout.
        View primaryView = adapter.getPrimaryView();
        if (primaryView instanceof RelativeLayout) {
            RelativeLayout relativeLayout = (RelativeLayout) primaryView;
            View subView = relativeLayout.findViewById(R.id.ivImageItem);
            if (subView instanceof ScaleView) {
                onLongClick((ScaleView) subView);
            }
        }
    }

    public static void saveImageToGallery(Context context, File file) {
        // Up to API 29, the file is copied into the pictures folder and announced to the media
        // scanner. Newer versions write through MediaStore.
        if (Build.VERSION.SDK_INT <= 29) {
            // The directory path is joined directly to the file name, so it has to end with a
            // separator.
            File targetFile = new File(FileUtils.getPicturesDirPath() + file.getName());

            try (InputStream is = new FileInputStream(file);
                 OutputStream os = new FileOutputStream(targetFile)) {
                byte[] data = new byte[1024];
                int len = 0;
                // Copies in 1024-byte chunks until read returns -1; a zero-length file copies
                // nothing and still reports success.
                while ((len = is.read(data)) != -1) {
                    os.write(data, 0, len);
                }
                os.flush();
                // The scanner broadcast makes the gallery index the copied file.
                App.getInstance().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + targetFile.getAbsolutePath())));
                App.showToast(context.getString(R.string.picture_save_success_zh));
            } catch (IOException e) {
                App.showToast(context.getString(R.string.picture_save_error_zh));
                e.printStackTrace();
            }
        } else {
            // Insert a pending MediaStore entry, write the image, then publish it
            long currentTimeMillis = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.picture_album_name));
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // MediaStore dates are in seconds. The expiry one day ahead marks how long the pending
            // entry may stay unpublished.
            values.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis / 1000);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis / 1000);
            values.put(MediaStore.Images.Media.DATE_EXPIRES, (currentTimeMillis + DateUtils.DAY_IN_MILLIS) / 1000);
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            ContentResolver resolver = context.getContentResolver();
            Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                // The file is decoded and re-encoded as PNG, matching the MIME type. A decode
                // failure surfaces as an exception and is handled by the catch below.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                try (OutputStream outputStream = resolver.openOutputStream(insertUri)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                        App.showToast(context.getString(R.string.picture_save_error_zh));
                        return;
                    }
                }
                // Publishing clears the pending flag and the expiry, so the entry becomes visible
                // and permanent.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                values.putNull(MediaStore.Images.Media.DATE_EXPIRES);
                resolver.update(insertUri, values, null, null);
                App.showToast(context.getString(R.string.picture_save_success_zh));
            } catch (Exception e) {
                // Any failure after the insert removes the half-written entry before the error
                // toast.
                if (insertUri != null) {
                    resolver.delete(insertUri, null);
                }
                App.showToast(context.getString(R.string.picture_save_error_zh));
            }
        }
    }
}
