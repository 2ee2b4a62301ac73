/*
 * Tests DataBu's single button. The button restores diaries and the User's paid value from an .xls
 * workbook on external storage, then writes a new backup, with a progress panel shown meanwhile.
 * The helpers save three diaries and back them up, then wipe the tables and start again with a new
 * sid. A restore must therefore make the data readable under the new sid. Other tests corrupt one
 * cell, turn the backup folder into a file, press twice over existing sids, and run with no backup
 * or with unmounted storage.
 */
package me.inem.soulsdiary.activity;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.db;
import static me.inem.soulsdiary.AppTestSupport.decrypt;
import static me.inem.soulsdiary.AppTestSupport.encrypt;
import static me.inem.soulsdiary.AppTestSupport.firstStart;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.saveDiary;
import static me.inem.soulsdiary.AppTestSupport.user;
import static me.inem.soulsdiary.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.bean.User;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataBuTest {

    private static File backup() {
        return new File(Environment.getExternalStorageDirectory(), "me.inem.system/inem/SoulsDiary/BackUp/sd.xls");
    }

    /** Presses DataBu's button and waits for its restore and backup to end. */
    private static DataBu restoreAndBackUp() throws InterruptedException {
        return pressUntil("日记数据备份成功！");
    }

    /** Presses DataBu's button and waits for the given message and the panel to go. */
    private static DataBu pressUntil(String message) throws InterruptedException {
        ShadowToast.reset();
        DataBu dataBu = Robolectric.buildActivity(DataBu.class).setup().get();
        click(dataBu, R.id.data_item0);
        // The panel must show at once on the tap, before the worker ends.
        assertEquals(View.VISIBLE, dataBu.findViewById(R.id.data_bu_z).getVisibility());
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A short wait and a looper idle give the panel time to hide after the toast has shown.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dataBu.findViewById(R.id.data_bu_z).getVisibility());
        return dataBu;
    }

    /** One install's diaries, one of them with a chosen skin and its paid marker; then a backup. */
    private static void firstInstallBacksUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        firstStart();
        saveDiary("aaaa1111bbbb", "01", "01", "0", "第一篇", 1000L);
        saveDiary("cccc2222dddd", "02", "02", "3", "有皮肤的", 2000L);
        // The skin is set after saving because saveDiary always stores bg "Love". The same
        // encrypted value goes into paid66 of the User, and after the restore the diary must show
        // skinbg66.
        SDiary skinned = db().findAllByWhere(SDiary.class, "sid='cccc2222dddd'").get(0);
        skinned.setBg(encrypt("x781", skinned.getSid()));
        db().update(skinned);
        saveDiary("eeee3333ffff", "03", "03", "7", "第三篇", 3000L);
        User user = user();
        user.setPaid66(encrypt("x781", user.getSid()));
        db().update(user);
        restoreAndBackUp();
        assertTrue(backup().exists());
    }

    /** A fresh install: no diaries, and a new User from a first start. */
    private static void freshInstall() throws InterruptedException {
        // Removing the diaries and the User makes firstStart create a new User with a new sid.
        db().deleteByWhere(SDiary.class, "id > 0");
        db().deleteByWhere(User.class, "id > 0");
        firstStart();
    }

    @Test
    public void aBackupRestoresIntoAFreshInstall() throws Exception {
        firstInstallBacksUp();
        String oldSid = user().getSid();
        freshInstall();
        User user = user();
        // A different sid shows that restored values cannot simply be copied over; they must
        // decrypt under the new sid.
        assertNotEquals(oldSid, user.getSid());

        restoreAndBackUp();
        assertEquals(3, db().findAll(SDiary.class).size());
        assertEquals("x781", decrypt(user().getPaid66(), user.getSid()));
        // The paid value that a first start writes must still hold after the restore.
        assertEquals("x09", decrypt(user().getPaid22(), user.getSid()));
        assertTrue(backup().length() > 0);

        ReadDiary list = ReadDiaryTest.openList();
        assertEquals(3, list.getListView().getCount());
        // Position 1 is the second row. With createDate 1000, 2000 and 3000 ms, the 2000 ms diary
        // sits in the middle whichever way the list sorts, so the skinned diary opens.
        list.getListView().performItemClick(null, 1, 1);
        DiaryDetails details = follow(list, DiaryDetails.class);
        assertEquals("有皮肤的", ((TextView) details.findViewById(R.id.details)).getText().toString());
        assertEquals(R.drawable.skinbg66, shadowOf(details.findViewById(R.id.skin_bg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aFailedRestoreOrBackupIsReportedAndKeepsTheBackup() throws Exception {
        firstInstallBacksUp();
        HSSFWorkbook workbook;
        try (FileInputStream in = new FileInputStream(backup())) {
            workbook = new HSSFWorkbook(in);
        }
        // The cell now holds text encrypted under another sid, which cannot be decrypted, so the
        // restore fails.
        workbook.getSheetAt(0).getRow(2).getCell(10).setCellValue(encrypt("第三篇", "zzzzzzzzz999"));
        try (FileOutputStream out = new FileOutputStream(backup())) {
            workbook.write(out);
        }
        byte[] kept = Files.readAllBytes(backup().toPath());
        freshInstall();
        pressUntil("日记数据恢复失败 !");
        // A failed restore must leave the backup file unchanged byte for byte, so no backup is
        // written after the failure.
        assertArrayEquals(kept, Files.readAllBytes(backup().toPath()));

        File folder = backup().getParentFile();
        // Replacing the folder with a plain file of the same name makes writing the backup fail.
        // Each step must succeed, or the assert stops the test.
        assertTrue(backup().delete() && folder.delete() && folder.createNewFile());
        pressUntil("日记数据备份失败 !");
    }

    @Test
    public void rowsWhoseSidExistsAreSkipped() throws Exception {
        firstInstallBacksUp();
        // The first press skips the three backed-up sids, which exist, and writes a backup of all
        // four diaries. The second press finds all four sids present, so the count stays at 4.
        saveDiary("gggg4444hhhh", "04", "04", "1", "备份之后写的", 4000L);
        restoreAndBackUp();
        assertEquals(4, db().findAll(SDiary.class).size());
        restoreAndBackUp();
        assertEquals(4, db().findAll(SDiary.class).size());
    }

    @Test
    public void withoutABackupOrMountedStorageTheProgressGoesAway() throws Exception {
        firstStart();
        // Runs once with storage mounted but no backup file, and once with storage removed. In
        // both cases the panel must go and the button must be enabled again.
        for (String state : new String[]{Environment.MEDIA_MOUNTED, Environment.MEDIA_REMOVED}) {
            ShadowEnvironment.setExternalStorageState(state);
            DataBu dataBu = Robolectric.buildActivity(DataBu.class).setup().get();
            click(dataBu, R.id.data_item0);
            // A fixed 1.6 s wait is used because no toast is awaited in this case.
            Thread.sleep(1600);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, dataBu.findViewById(R.id.data_bu_z).getVisibility());
            assertTrue(dataBu.findViewById(R.id.data_item0).isEnabled());
        }
    }
}
