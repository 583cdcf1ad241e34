/*
 * Lays out in code a title, one button per pick type and a cancel button. A button starts an image
 * GET_CONTENT request or an image capture. onActivityResult then copies the chosen content, or
 * writes the capture's "data" bitmap as JPEG, into a timestamped file in the app's files folder.
 * It decodes that file and scales it so the longest side fits the max size, so 640x480 with a max
 * of 320 gives 320x240. The listener gets the bitmap and path, or the exception, and the dialog
 * closes; a cancelled or empty result returns early and leaves it open.
 */
package com.vansuita.pickimage.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the image picker library, which no registry here serves: a dialog with the setup's
 * title and a button for each pick type. Gallery starts the system's image pick, camera the image
 * capture; the picture is saved in the app's files and handed back as a PickResult with its bitmap,
 * scaled to the setup's max size, and the file's path, or with the error that stopped it.
 */
public class PickImageDialog extends DialogFragment {

    private static final int GALLERY = 1, CAMERA = 2;

    private PickSetup setup;
    private IPickResult listener;

    public static PickImageDialog build(PickSetup setup, IPickResult listener) {
        PickImageDialog dialog = new PickImageDialog();
        dialog.setup = setup;
        dialog.listener = listener;
        return dialog;
    }

    public PickImageDialog show(FragmentManager manager) {
        show(manager, PickImageDialog.class.getSimpleName());
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(setup.getBackgroundColor());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(getActivity());
        title.setText(setup.getTitle());
        title.setTextColor(setup.getTitleColor());
        layout.addView(title);

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setOrientation(setup.getButtonOrientation());
        for (final EPickType type : setup.getPickTypes()) {
            Button button = new Button(getActivity());
            boolean gallery = type == EPickType.GALLERY;
            button.setText(gallery ? setup.getGalleryButtonText() : setup.getCameraButtonText());
            int icon = gallery ? setup.getGalleryIcon() : setup.getCameraIcon();
            if (setup.getIconGravity() == Gravity.BOTTOM)
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, icon);
            else
                button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == EPickType.GALLERY)
                        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY);
                    else
                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA);
                }
            });
            buttons.addView(button);
        }
        layout.addView(buttons);

        Button cancel = new Button(getActivity());
        cancel.setText(setup.getCancelText());
        cancel.setTextColor(setup.getCancelTextColor());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(cancel);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setDimAmount(setup.getDimAmount());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a pick that the user backed out of leaves the dialog open
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        PickResult result;
        try {
            File file = new File(getActivity().getFilesDir(), "pick_" + System.currentTimeMillis() + ".jpg");
            if (requestCode == GALLERY)
                copy(data.getData(), file);
            else
                save((Bitmap) data.getExtras().get("data"), file);
            result = new PickResult(decode(file), file.getAbsolutePath(), null);
        } catch (IOException | RuntimeException e) {
            result = new PickResult(null, null, e);
        }
        listener.onPickResult(result);
        dismiss();
    }

    private void copy(Uri uri, File file) throws IOException {
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("cannot read " + uri);
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0)
                out.write(buffer, 0, read);
        }
    }

    private void save(Bitmap bitmap, File file) throws IOException {
        if (bitmap == null)
            throw new IOException("the camera gave no picture");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private Bitmap decode(File file) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
            throw new IOException("not a picture: " + file);
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int max = setup.getMaxSize();
        if (max <= 0 || longest <= max)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * max / longest,
                bitmap.getHeight() * max / longest, true);
    }
}
