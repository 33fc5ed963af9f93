// Stand-in for the unavailable ImagePicker library: opens the gallery, then crops, scales and compresses the picked image into a cache file.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImagePickerActivity extends Activity {
    static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            String[] mimeTypes = getIntent().getStringArrayExtra("mimeTypes");
            if (mimeTypes != null) pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(pick, PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(resultCode == RESULT_OK ? ImagePicker.RESULT_ERROR : RESULT_CANCELED);
            finish();
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap image = BitmapFactory.decodeStream(in);
            int width = image.getWidth(), height = image.getHeight();
            // The centre square is cut out automatically here, whereas the library's crop options
            // open a crop screen where the user picks the area.
            if (getIntent().getBooleanExtra("cropSquare", false)) {
                int side = Math.min(width, height);
                image = Bitmap.createBitmap(image, (width - side) / 2, (height - side) / 2, side, side);
            }
            float scale = Math.min(1f, Math.min(getIntent().getIntExtra("maxWidth", Integer.MAX_VALUE) / (float) image.getWidth(),
                    getIntent().getIntExtra("maxHeight", Integer.MAX_VALUE) / (float) image.getHeight()));
            if (scale < 1f) {
                image = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
            }
            // Lowers the JPEG quality until the file fits the size limit.
            long maxBytes = getIntent().getIntExtra("maxSize", Integer.MAX_VALUE / 1024) * 1024L;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int quality = 95; bytes.size() == 0 || bytes.size() > maxBytes && quality > 0; quality -= 10) {
                bytes.reset();
                image.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            }
            File file = new File(getCacheDir(), "image_picker_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bytes.writeTo(out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(ImagePicker.RESULT_ERROR);
        }
        finish();
    }
}
