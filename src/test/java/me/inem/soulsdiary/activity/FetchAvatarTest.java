/*
 * Drives FetchAvatar under Robolectric through the camera and album routes, then runs a real
 * UCropActivity, and checks the Base64 image stored as the avatar or diary background. The helpers
 * play the outside apps: takePicture and pickPicture write a JPEG of a chosen size and answer the
 * request, and crop runs the crop screen on FetchAvatar's next started intent and relays its
 * result. Call order matters, because each helper consumes the next started intent. Native
 * graphics mode makes JPEG encoding, decoding and cropping work on real pixels, so the tests can
 * assert exact widths and heights.
 */
package me.inem.soulsdiary.activity;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.db;
import static me.inem.soulsdiary.AppTestSupport.firstStart;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.saveDiary;
import static me.inem.soulsdiary.AppTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.ImageView;

import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import me.inem.soulsdiary.MainActivity;
import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.Bg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FetchAvatarTest {

    /**
     * Runs before each test so that any storage-state check sees mounted external storage.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots in a static cache; each test has its own storage folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Fills a bitmap of exactly width by height with one colour and writes it as JPEG at quality
     * 90 through the content resolver. The receiver therefore decodes a picture of those
     * dimensions. The try-with-resources closes the stream before any result is delivered.
     */
    private static void writePicture(Activity activity, Uri uri, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 120, 200));
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Plays the camera: writes a picture where FetchAvatar asked and answers RESULT_OK. */
    private static void takePicture(FetchAvatar fetch, int width, int height) throws Exception {
        click(fetch, R.id.take_picture);
        // getNextStartedActivity removes the intent from the queue, so the crop request is the
        // next one crop() reads.
        Intent camera = shadowOf(fetch).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture must go to the content URI under the app's FileProvider authority, so
        // writing through the resolver fills the file FetchAvatar will read back.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("me.inem.soulsdiary.fileprovider", output.getAuthority());
        writePicture(fetch, output, width, height);
        // The data intent is null, as with a camera that writes to EXTRA_OUTPUT, so FetchAvatar
        // has to use the URI it handed out.
        shadowOf(fetch).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Plays the album: answers ACTION_PICK with a picture of the given size. */
    private static void pickPicture(FetchAvatar fetch, int width, int height) throws Exception {
        click(fetch, R.id.choose_album);
        Intent album = shadowOf(fetch).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // The picked file sits in the app's files folder and is returned as a plain file URI in
        // the answer's data.
        Uri picked = Uri.fromFile(new File(fetch.getFilesDir(), "picked.jpg"));
        writePicture(fetch, picked, width, height);
        shadowOf(fetch).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Runs the crop that FetchAvatar started and hands its answer back. */
    private static void crop(FetchAvatar fetch) {
        Intent request = shadowOf(fetch).getNextStartedActivity();
        // setup() drives the crop screen through its start-up with the request FetchAvatar built.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, request).setup().get();
        // The crop must have finished during setup, so its result code and intent are already set
        // when they are relayed.
        assertTrue(crop.isFinishing());
        shadowOf(fetch).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /**
     * Images are stored as Base64 text. If the bytes are not an image, decodeByteArray returns
     * null and the test fails on the first size check.
     */
    private static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Round one uses the camera at 400x300, round two the album at 200x500. The avatar must be a
     * square whose side is the shorter edge: 300, then 200.
     */
    @Test
    public void cameraAndAlbumPicturesBecomeTheSquareAvatarShownOnTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, firstStart()).setup();
        int[][] sizes = {{400, 300}, {200, 500}};
        for (int i = 0; i < sizes.length; i++) {
            click(main.get(), R.id.click_avatar);
            FetchAvatar fetch = follow(main.get(), FetchAvatar.class);
            if (i == 0) {
                takePicture(fetch, sizes[i][0], sizes[i][1]);
            } else {
                pickPicture(fetch, sizes[i][0], sizes[i][1]);
            }
            // The crop has to follow the picture step, because it reads the intent that step left
            // queued.
            crop(fetch);
            assertTrue(fetch.isFinishing());
            Bitmap avatar = decode(user().getAvatar());
            int side = Math.min(sizes[i][0], sizes[i][1]);
            assertEquals(side, avatar.getWidth());
            assertEquals(side, avatar.getHeight());

            // Cycling MainActivity through restart and resume is what makes it show the new
            // avatar, so the check reads the view only after this.
            main.pause().stop().restart().resume();
            Bitmap shown = ((BitmapDrawable) ((ImageView) main.get().findViewById(R.id.click_avatar)).getDrawable()).getBitmap();
            assertEquals(side, shown.getWidth());
        }
    }

    /**
     * Imports a background twice, 900x640 and then 360x640, through Skin. Only one Bg row may
     * remain, and it must hold the second picture uncropped at 360x640, unlike the square avatar.
     */
    @Test
    public void anImportedPictureIsTheDiaryBackgroundInTheDetails() throws Exception {
        String sid = "pict12345abc";
        saveDiary(sid, "06", "01", "0", "有图的日记", 1000L);
        ReadDiary list = ReadDiaryTest.openList();
        list.getListView().performItemClick(null, 0, 0);
        DiaryDetails details = follow(list, DiaryDetails.class);
        click(details, R.id.skin);
        Skin skin = follow(details, Skin.class);
        for (int width : new int[]{900, 360}) {
            click(skin, R.id.skin_de);
            FetchAvatar fetch = follow(skin, FetchAvatar.class);
            pickPicture(fetch, width, 640);
            crop(fetch);
            // After the crop FetchAvatar opens the diary list, and that list is used to reopen the
            // details.
            list = follow(fetch, ReadDiary.class);
        }
        // A second import for the same diary replaces the first row instead of adding another.
        List<Bg> bgs = db().findAll(Bg.class);
        assertEquals(1, bgs.size());
        Bitmap background = decode(bgs.get(0).getBg());
        assertEquals(360, background.getWidth());
        assertEquals(640, background.getHeight());

        list.getListView().performItemClick(null, 0, 0);
        details = follow(list, DiaryDetails.class);
        // The details show the imported picture in skin_iv and keep sdbg00 as the background of
        // skin_bg.
        ImageView picture = details.findViewById(R.id.skin_iv);
        assertEquals(640, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
        assertEquals(R.drawable.sdbg00, shadowOf(details.findViewById(R.id.skin_bg).getBackground()).getCreatedFromResId());
    }

    /**
     * A cancelled camera must start no crop, and a cancelled crop must leave FetchAvatar open with
     * no avatar stored.
     */
    @Test
    public void aCancelledCameraOrCropChangesNothing() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, firstStart()).setup();
        click(main.get(), R.id.click_avatar);
        FetchAvatar fetch = follow(main.get(), FetchAvatar.class);
        // Discards any intents already queued, so the next read is the camera request.
        shadowOf(fetch).clearNextStartedActivities();
        click(fetch, R.id.take_picture);
        shadowOf(fetch).receiveResult(shadowOf(fetch).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Null here means the cancelled camera result started nothing.
        assertNull(shadowOf(fetch).getNextStartedActivity());

        takePicture(fetch, 100, 100);
        // This cancels the crop request that takePicture's successful picture caused.
        shadowOf(fetch).receiveResult(shadowOf(fetch).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(fetch.isFinishing());
        assertNull(user().getAvatar());
    }
}
