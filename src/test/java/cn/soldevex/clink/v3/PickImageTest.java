/*
 * Tests the plugin's pickImage call for camera and gallery sources. Each pick starts an activity
 * for result; the test checks its action, answers it with a result code and a data URI, and waits
 * for the JSON answer listing the saved file name. Pictures are written as 400 by 200 JPEGs
 * carrying an EXIF orientation tag, so a saved raw image taller than wide shows the rotation was
 * applied. Without permission the call requests it and answers an empty list.
 */
package cn.soldevex.clink.v3;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.Intent.ACTION_PICK;
import static android.provider.MediaStore.ACTION_IMAGE_CAPTURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import cn.soldevex.edu.client.network.ClClientConnector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PickImageTest {
    private final Dart dart = new Dart();
    private final ShadowActivity activity = shadowOf(dart.activity);
    /**
     * Sets the current user's store path and keeps the directory it returns, which assertSaved
     * uses to find the saved images.
     */
    private final String user = (String) dart.call("setCurrentUserStorePath", "app", "u1", "token", "").value;

    @Before
    public void setUp() {
        // FileProvider keeps its roots statically; each test has a new cache dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Non-images decode to null, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    private Dart.Answer pick(String source) {
        // fileDir img puts results under the user's img folder; with thu set to 1 a thu_ file is
        // expected beside the raw_ one.
        return dart.call("pickImage", "fileDir", "img", "source", source, "thu", 1);
    }

    /** Answers the activity that the pick started, checking its action; gives the pick's answer. */
    private String answer(Dart.Answer pick, String action, int resultCode, Uri data) throws Exception {
        Intent started = activity.getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        // The data URI is wrapped in the result intent; camera picks pass null, as the photo is
        // written to the temp file beforehand.
        activity.receiveResult(started, resultCode, new Intent().setData(data));
        return (String) pick.await();
    }

    private static File photo(File file, int orientation) throws Exception {
        // A landscape 400 by 200 image, so only the EXIF tag can make the saved copy portrait.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private void assertSaved(String answer, boolean portrait) throws Exception {
        // The answer must be a one-element list with a 32-hex-digit jpg name; characters 10 to 45
        // are that name.
        assertTrue(answer, answer.matches("\\[\\{\"file\":\"[0-9a-f]{32}\\.jpg\"}]"));
        String name = answer.substring(10, 46);
        assertTrue(ImageIO.read(new File(user + "img/thu_" + name)).getWidth() > 0);
        BufferedImage raw = ImageIO.read(new File(user + "img/raw_" + name));
        // Rotation by 90 or 270 degrees makes the raw copy taller than wide; normal orientation
        // leaves it wide.
        assertEquals(answer, portrait, raw.getHeight() > raw.getWidth());
    }

    @Test
    public void cameraPhotoIsSavedUprightOrEmptyOnCancel() throws Exception {
        activity.grantPermissions(CAMERA);
        Dart.Answer pick = pick("camera");
        // The camera result is read from this fixed file in the connector's temp store, so it is
        // written before the result is delivered.
        photo(new File(ClClientConnector.getInstance().getTempStorePath() + "clinfo_output_image.jpg"),
                ExifInterface.ORIENTATION_ROTATE_90);
        assertSaved(answer(pick, ACTION_IMAGE_CAPTURE, RESULT_OK, null), true);
        // A cancelled capture answers an empty list.
        assertEquals("[]", answer(pick("camera"), ACTION_IMAGE_CAPTURE, RESULT_CANCELED, null));
    }

    private String gallery(Uri uri) throws Exception {
        return answer(pick("gallery"), ACTION_PICK, RESULT_OK, uri);
    }

    @Test
    public void galleryPhotoFromContentOrFileUri() throws Exception {
        activity.grantPermissions(READ_EXTERNAL_STORAGE);
        File dir = dart.activity.getExternalCacheDir();
        File turned = photo(new File(dir, "turned.jpg"), ExifInterface.ORIENTATION_ROTATE_270);
        // A content URI through the app's FileProvider authority and a plain file URI are both
        // read; a missing file answers an empty list.
        Uri content = FileProvider.getUriForFile(dart.activity, "air.com.eeadd.cl.zjy.flutter.file_provider", turned);
        assertSaved(gallery(content), true);
        assertSaved(gallery(Uri.fromFile(photo(new File(dir, "upright.jpg"), ExifInterface.ORIENTATION_NORMAL))), false);
        assertEquals("[]", gallery(Uri.fromFile(new File(dir, "missing.jpg"))));
    }

    @Test
    public void withoutPermissionAsksForItAndAnswersEmpty() {
        // Each source with its permission and expected request code; the answer is already set
        // when pickImage returns, so no await is needed.
        Object[][] cases = {{"camera", CAMERA, 2345}, {"gallery", READ_EXTERNAL_STORAGE, 2346}};
        for (Object[] c : cases) {
            Dart.Answer pick = pick((String) c[0]);
            ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
            assertEquals(c[1] + " " + c[2], request.requestedPermissions[0] + " " + request.requestCode);
            assertEquals("[]", pick.value);
        }
    }
}
