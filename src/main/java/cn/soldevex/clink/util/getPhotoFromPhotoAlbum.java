package cn.soldevex.clink.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class getPhotoFromPhotoAlbum {

    /**
     * A file path for a picked photo: a file Uri's own path, else the provider's DATA column, else
     * a copy of the content in the cache dir (overwritten by the next pick). Null when none works.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        // A file Uri's path is returned without checking that it can be read.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String path = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex gives -1 when the provider lacks DATA. moveToFirst is false on an
                // empty cursor, and path then stays null.
                if (column >= 0 && cursor.moveToFirst())
                    path = cursor.getString(column);
                cursor.close();
            }
        } catch (Exception e) {
            // Some providers refuse the DATA column; the copy below still works for them.
        }
        // The DATA path is used only when this app can read it. Otherwise the content is copied.
        if (path != null && new File(path).canRead())
            return path;
        // A fixed name keeps the cache to one picked image.
        File copy = new File(context.getCacheDir(), "clinfo_picked_image.jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            // A failed copy may leave a partial file behind, but null is returned.
            return null;
        }
    }
}
