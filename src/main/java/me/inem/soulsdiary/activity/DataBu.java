/*
 * Restores diaries from an .xls backup on external storage into the FinalDb database, then
 * rewrites that backup from the database. A restore click shows a progress panel and starts a
 * Timer. On the Timer thread, runRestore calls readSplitIndices, then importDiaries, then
 * exportDiaries, the last after a second Timer. readSplitIndices fills middleRow, splitRow and
 * clampedSplitRow, and importDiaries needs them to know which rows carry marker text around the
 * encrypted details. Every value is decrypted with backupCrypto and encrypted again with
 * diaryCrypto before it is saved. Work runs off the UI thread, so every view change goes through
 * runOnUiThread.
 */
package me.inem.soulsdiary.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.CryptoKeyHolder;

import net.tsz.afinal.FinalDb;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class DataBu extends AppCompatActivity {

    /**
     * Sid of the row being imported. It is set from column 0 and then used as the key source for
     * that row's columns 8 and 10.
     */
    private String currentSid;
    /**
     * Half the backup's physical row count, set by readSplitIndices (7 rows give 3). This row's
     * details start with a number and the prefix marker.
     */
    private int middleRow;
    /**
     * Row index parsed from the text in front of the prefix marker in row middleRow. This row
     * carries the Xnew suffix, which matches the row at index random in exportDiaries.
     */
    private int splitRow;
    /**
     * splitRow minus one, floored at 0. This row carries the key and paid tail, which matches
     * exportDiaries' local splitRow.
     */
    private int clampedSplitRow;
    private Context context;
    private FinalDb db;
    /**
     * Used only to decrypt values read from the backup file.
     */
    private Crypto backupCrypto;
    /**
     * Used only to encrypt values before they are saved or written back.
     */
    private Crypto diaryCrypto;
    private TextView restoreButton;
    private TextView tipsText;
    private RelativeLayout progressLayout;
    private RelativeLayout backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_bu);
        // Registered here and removed again in onDestroy.
        AppManager.getInstance().addActivity(this);
        this.context = this;
        this.db = FinalDb.create(this);
        // Both key holders are built the same way with the same key id. Only the Crypto instance
        // differs, so decrypting and encrypting go through separate objects.
        CryptoKeyHolder backupKeyHolder = new CryptoKeyHolder(this, CryptoConfig.KEY_256);
        backupKeyHolder.setKeyId("1");
        CryptoKeyHolder diaryKeyHolder = new CryptoKeyHolder(this, CryptoConfig.KEY_256);
        diaryKeyHolder.setKeyId("1");
        this.diaryCrypto = AndroidConceal.get().createDefaultCrypto(diaryKeyHolder);
        this.backupCrypto = AndroidConceal.get().createDefaultCrypto(backupKeyHolder);
        this.tipsText = findViewById(R.id.tv_tips);
        this.restoreButton = findViewById(R.id.data_item0);
        this.progressLayout = findViewById(R.id.data_bu_z);
        this.backButton = findViewById(R.id.back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataBu.this.finish();
            }
        });
        // Both buttons are disabled by showProgress until hideProgress runs, so a second restore
        // cannot start while one is running.
        this.restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataBu.this.showProgress("正在准备恢复数据... ... \n请勿退出 ！");
                // The restore runs on the Timer's own thread 600 ms after the panel is shown.
                // Calling cancel inside run ends that thread after its single execution.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        DataBu.this.runRestore(); // 执行数据恢复+备份流程
                    }
                }, 600L);
            }
        });
    }

    /**
     * 执行默认路径备份
     */
    private void exportToDefaultPath() {
        // Uses the same directory and file name as runRestore, so the export overwrites the file
        // that was just imported.
        exportDiaries("sd.xls",
                Environment.getExternalStorageDirectory().toString() + "/me.inem.system/inem/SoulsDiary/BackUp/");
    }

    /**
     * 显示进度状态
     * 从右侧滑入
     */
    private void showProgress(String msg) {
        // Posted to the UI thread because it is called from Timer threads. The panel slides in
        // from one full width to the right of its final position over 300 ms.
        runOnUiThread(new Runnable() {
            public void run() {
                TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(300);
                DataBu.this.progressLayout.setAnimation(animation);
                DataBu.this.progressLayout.setVisibility(View.VISIBLE);
                DataBu.this.tipsText.setText(msg);
                // 导入过程中禁用核心按钮，防止重复点击
                DataBu.this.restoreButton.setEnabled(false);
                DataBu.this.backButton.setEnabled(false);
            }
        });
    }

    /**
     * 隐藏进度状态
     */
    private void hideProgress() {
        // Not animated. It clears the text and re-enables both buttons, and every exit path of
        // import and export calls it.
        runOnUiThread(new Runnable() {
            public void run() {
                DataBu.this.tipsText.setText("");
                DataBu.this.progressLayout.setVisibility(View.GONE);
                DataBu.this.restoreButton.setEnabled(true);
                DataBu.this.backButton.setEnabled(true);
            }
        });
    }

    /**
     * 执行恢复流程：
     * 1. 从备份文件读区块索引
     * 2. 将备份文件中的日记导入数据库
     * 3. 再把备份目录的 sd.xls 刷新为当前日记数据（恢复失败时保留原备份文件）
     */
    private void runRestore() {
        // Must match the path in exportToDefaultPath, because the export overwrites this same
        // file.
        String dirPath = Environment.getExternalStorageDirectory().toString() + "/me.inem.system/inem/SoulsDiary/BackUp/";
        // Must run before importDiaries, which reads the three index fields. If this returns
        // early, the fields keep their earlier values, which are 0 on the first run.
        readSplitIndices("sd.xls", dirPath);
        // importDiaries returns false only when an exception was thrown. In that case the existing
        // backup file is left untouched, and the export step never starts.
        if (!importDiaries("sd.xls", dirPath)) {
            return;
        }
        // A second Timer defers the export in the same way as the restore click does.
        showProgress("正在准备备份数据... ... \n请勿退出 ！");
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                DataBu.this.exportToDefaultPath(); // 覆盖备份文件
            }
        }, 600L);
    }

    /**
     * 核心导出逻辑（用于还原后的"刷新备份"）
     * 从数据库读取所有日记 → 按区块插入标记 → 写入备份文件
     */
    private boolean exportDiaries(String fileName, String dirPath) {
        // The external storage must be mounted writable. Otherwise the method stops before any
        // toast is shown.
        if (!isStorageMounted() || isStorageReadOnly()) {
            hideProgress();
            return false;
        }

        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        List<SDiary> diaries = this.db.findAll(SDiary.class);
        // An empty diary table returns before the output file is opened. An empty database
        // therefore never overwrites an existing backup.
        if (diaries.size() <= 0) {
            hideProgress();
            return false;
        }

        File outFile = new File(dirPath + fileName);
        // A failure to create the file is ignored. The FileOutputStream opened later creates the
        // file or truncates it.
        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
            } catch (IOException e) {
            }
        }

        // Needs at least one User record, because get(0) throws otherwise. The first record
        // supplies the sid and the six paid values written into the key tail.
        User currentUser = this.db.findAll(User.class).get(0);
        String sid = currentUser.getSid();
        String paid22 = currentUser.getPaid22();
        String paid66 = currentUser.getPaid66();
        String paid99 = currentUser.getPaid99();
        String paid90 = currentUser.getPaid90();
        String paid80 = currentUser.getPaid80();
        String paid10 = currentUser.getPaid10();

        // HSSF writes the legacy .xls format, which importDiaries reads back through
        // POIFSFileSystem.
        Workbook wb = new HSSFWorkbook();
        boolean success = false;
        if (diaries != null && diaries.size() > 0) {
            int size = diaries.size();
            if (size > 0) {
                // Uses the same rule as readSplitIndices (rows / 2). Because there is one row per
                // diary, 6 diaries give middleRow 3 on both sides.
                int middleRow = size / 2;
                int random = (int) Math.random() * size;
                int splitRow = random - 1;
                if (splitRow < 0) {
                    splitRow = 0;
                }
                // Uses a single sheet, and importDiaries reads sheet index 0.
                Sheet sheet = wb.createSheet("X001");
                outFile.setWritable(true);
                outFile.setReadable(true);
                // Row i holds diary i in findAll order. The 11 columns follow the same order that
                // the switch in importDiaries reads.
                for (int i = 0; i < size; i++) {
                    Row row = sheet.createRow(i);
                    for (int c = 0; c < 11; c++) {
                        Cell cell = row.createCell(c);
                        switch (c) {
                            case 0:
                                cell.setCellValue(diaries.get(i).getSid());
                                break;
                            case 1:
                                cell.setCellValue(diaries.get(i).getYear());
                                break;
                            case 2:
                                cell.setCellValue(diaries.get(i).getMonth());
                                break;
                            case 3:
                                cell.setCellValue(diaries.get(i).getDay());
                                break;
                            case 4:
                                cell.setCellValue(diaries.get(i).getHours());
                                break;
                            case 5:
                                cell.setCellValue(diaries.get(i).getMinutes());
                                break;
                            case 6:
                                cell.setCellValue(diaries.get(i).getWeekday());
                                break;
                            case 7:
                                cell.setCellValue(diaries.get(i).getWeather());
                                break;
                            case 8:
                                cell.setCellValue(diaries.get(i).getBg());
                                break;
                            case 9:
                                // Written with Date.toString, which importDiaries parses back with
                                // new Date(String).
                                cell.setCellValue(diaries.get(i).getCreateDate().toString());
                                break;
                            case 10:
                                // 按区块位置在日记内容中嵌入索引、Xnew 和用户参数
                                String cellValue = diaries.get(i).getDetails();
                                if (middleRow == random) {
                                    if (middleRow == splitRow) {
                                        cellValue = random + "GO2D.KIND1NESS.LO9VE.BEAU2TI9FUL." +
                                                cellValue + "KIN5DNESS.I2S.ALW0AYS.NO0T.BA9D." +
                                                this.db.findAll(User.class).get(0).getXnew() +
                                                "==K1.K.K.GO5D.LOV2ES.EVERYON9E.K==" + sid + ":$." +
                                                paid22 + ":$." + paid66 + ":$." +
                                                paid99 + ":$." + paid90 + ":$." +
                                                paid80 + ":$." + paid10;
                                    } else if (middleRow == random) {
                                        cellValue = random + "GO2D.KIND1NESS.LO9VE.BEAU2TI9FUL." +
                                                cellValue + "KIN5DNESS.I2S.ALW0AYS.NO0T.BA9D." +
                                                this.db.findAll(User.class).get(0).getXnew();
                                    } else {
                                        cellValue = cellValue + "==K1.K.K.GO5D.LOV2ES.EVERYON9E.K==" +
                                                sid + ":$." + paid22 + ":$." + paid66 + ":$." +
                                                paid99 + ":$." + paid90 + ":$." +
                                                paid80 + ":$." + paid10;
                                    }
                                } else if (middleRow == splitRow) {
                                    cellValue = random + "GO2D.KIND1NESS.LO9VE.BEAU2TI9FUL." +
                                            cellValue + "==K1.K.K.GO5D.LOV2ES.EVERYON9E.K==" +
                                            sid + ":$." + paid22 + ":$." + paid66 + ":$." +
                                            paid99 + ":$." + paid90 + ":$." + paid80 + ":$." + paid10;
                                } else {
                                    // Each marker lands on its own row here. Row middleRow gets
                                    // the number random and the prefix marker in front of the
                                    // details. The row at index random gets the suffix marker and
                                    // Xnew. Row splitRow gets the key marker, then the sid and the
                                    // six paid values joined by ":$.". A row that matches several
                                    // indices gets all of the matching pieces, applied in this
                                    // order.
                                    if (i == middleRow) {
                                        cellValue = random + "GO2D.KIND1NESS.LO9VE.BEAU2TI9FUL." + cellValue;
                                    }
                                    if (i == random) {
                                        cellValue = cellValue + "KIN5DNESS.I2S.ALW0AYS.NO0T.BA9D." +
                                                this.db.findAll(User.class).get(0).getXnew();
                                    }
                                    if (i == splitRow) {
                                        cellValue = cellValue + "==K1.K.K.GO5D.LOV2ES.EVERYON9E.K==" +
                                                sid + ":$." + paid22 + ":$." + paid66 + ":$." +
                                                paid99 + ":$." + paid90 + ":$." +
                                                paid80 + ":$." + paid10;
                                    }
                                }
                                cell.setCellValue(cellValue);
                                break;
                        }
                    }
                    // The counter is one-based for display (row 0 shows 1 / total).
                    final int j = i + 1;
                    final int total = size;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DataBu.this.tipsText.setText("正在备份日记【" + j + " / " + total + "】\n 请勿退出 !");
                        }
                    });
                }
            }
            // success becomes true only after wb.write returns. IOException and other Exceptions
            // leave it false. Any other Throwable closes the stream and is rethrown.
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outFile);
                wb.write(fos);
                success = true;
            } catch (IOException e) {
            } catch (Exception e) {
            } catch (Throwable error) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                throw error;
            }
            // If the stream was never opened, fos is null here, and the exception from close is
            // swallowed by the catch.
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
        // Copied into a final local so the UI runnable can read it. The toast then reports the
        // result, and hideProgress re-enables the buttons.
        final boolean written = success;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DataBu.this.context, written ? "日记数据备份成功！" : "日记数据备份失败 !", Toast.LENGTH_LONG).show();
            }
        });
        hideProgress(); // 确保操作完成后恢复 UI
        return success;
    }

    /**
     * 核心导入逻辑（用于还原）
     * 读取备份 xls → 重新加密 → 保存到数据库；出错时提示失败并返回 false
     */
    private boolean importDiaries(String fileName, String dirPath) {
        // When storage is unusable, the method returns true, so runRestore still starts the
        // export, which then stops at its own storage check.
        if (!isStorageMounted() || isStorageReadOnly()) {
            hideProgress();
            return true;
        }

        try {
            File file = new File(dirPath + fileName);
            // A missing file also returns true without a toast, and the export that follows
            // rewrites the backup from the database.
            if (file.exists()) {
                FileInputStream fs = new FileInputStream(file);
                POIFSFileSystem ps = new POIFSFileSystem(fs);
                HSSFWorkbook wb = new HSSFWorkbook(ps);
                HSSFSheet sheet = wb.getSheetAt(0);
                // The loop assumes the physical rows are contiguous from index 0 and each has at
                // least 11 cells. With fewer cells, cellIterator.next throws, and the catch below
                // reports failure.
                final int rows = sheet.getPhysicalNumberOfRows();
                if (rows > 0) {
                    Iterator<Row> rowIterator = sheet.rowIterator();
                    for (int i = 0; i < rows; i++) {
                        SDiary diary = new SDiary();
                        Iterator<Cell> cellIterator = rowIterator.next().cellIterator();
                        for (int j = 0; j < 11; j++) {
                            String content = cellIterator.next().toString();
                            if (j == 0) {
                                this.currentSid = content;
                                // 数据库中已有该 sid 时跳过本行
                                List<SDiary> existing = this.db.findAllByWhere(SDiary.class,
                                        " sid='" + this.currentSid.replace("'", "''") + "'");
                                if (existing != null && existing.size() > 0) {
                                    // This leaves only the cell loop. The row is not saved, but
                                    // the progress update still runs. An existing diary with the
                                    // same sid is never overwritten.
                                    break;
                                }
                            }
                            switch (j) {
                                case 0: diary.setSid(content); break;
                                case 1: diary.setYear(content); break;
                                case 2: diary.setMonth(content); break;
                                case 3: diary.setDay(content); break;
                                case 4: diary.setHours(content); break;
                                case 5: diary.setMinutes(content); break;
                                case 6: diary.setWeekday(content); break;
                                case 7: diary.setWeather(content); break;
                                case 8:
                                    // The value "Love" is stored as it is. Any other background
                                    // value is treated as Base64 ciphertext and re-keyed with the
                                    // row's sid.
                                    if (content.equals("Love")) {
                                        diary.setBg(content);
                                    } else {
                                        diary.setBg(rekeyDetails(content, this.currentSid));
                                    }
                                    break;
                                case 9:
                                    // Parses the Date.toString text written by the export. A parse
                                    // failure throws, and that fails the whole import, while rows
                                    // saved before it remain in the database.
                                    diary.setCreateDate(new Date(content));
                                    break;
                                case 10:
                                    String details = "";
                                    // The key and paid tail sits on row clampedSplitRow, so the
                                    // User's paid fields are re-encrypted while that row is read.
                                    if (i == this.clampedSplitRow) {
                                        reencryptPaidFields(content);
                                    }
                                    // Picks the extractor that strips exactly the markers this row
                                    // carries. For example, with middleRow 3, splitRow 5 and
                                    // clampedSplitRow 4, the final chain applies: row 3 goes to
                                    // extractAfterPrefix, row 5 to extractBeforeSuffix, row 4 to
                                    // stripDetailsTail, and every other row uses its content
                                    // whole.
                                    if (this.middleRow == this.splitRow) {
                                        if (this.middleRow == this.clampedSplitRow) {
                                            details = rekeyDetails(extractDetailsBetweenMarkers(content), this.currentSid);
                                        } else if (this.middleRow != this.clampedSplitRow) {
                                            details = (i != this.middleRow) ? (i != this.clampedSplitRow) ? rekeyDetails(content, this.currentSid) : rekeyDetails(stripKeyTail(content), this.currentSid) : rekeyDetails(extractDetailsBeforeSuffix(content), this.currentSid);
                                        }
                                    } else if (this.middleRow == this.clampedSplitRow) {
                                        details = rekeyDetails(extractDetailsFromEnd(content), this.currentSid);
                                    } else if (i == this.middleRow) {
                                        details = rekeyDetails(extractAfterPrefix(content), this.currentSid);
                                    } else if (i == this.splitRow) {
                                        details = rekeyDetails(extractBeforeSuffix(content), this.currentSid);
                                    } else if (i == this.clampedSplitRow) {
                                        details = rekeyDetails(stripDetailsTail(content), this.currentSid);
                                    } else {
                                        details = rekeyDetails(content, this.currentSid);
                                    }
                                    diary.setDetails(details);
                                    // The save happens only at column 10, so a row that breaks out
                                    // or throws earlier is never stored.
                                    this.db.save(diary);
                                    break;
                            }
                        }
                        final int n = i;
                        final int total = rows;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Unlike the export counter, this one is zero-based.
                                DataBu.this.tipsText.setText("正在恢复日记【" + n + " / " + total + "】\n 请勿退出 !");
                            }
                        });
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(DataBu.this, "日记数据恢复成功 !", Toast.LENGTH_LONG).show();
                        }
                    });
                    hideProgress();
                } else {
                    hideProgress();
                }
            } else {
                hideProgress();
            }
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(DataBu.this, "日记数据恢复失败 !", Toast.LENGTH_LONG).show();
                }
            });
            hideProgress();
            return false;
        }
        return true;
    }

    // 提取划分行中 XNew 作为新 Xpast
    private String extractXnewValue(String value) {
        // Markers go to String.split as regular expressions, so each '.' matches any character. A
        // missing marker makes the [1] index throw. This returns the Xnew text when Xnew and the
        // key tail share one cell.
        return value
                .split("==K1.K.K.GO5D.LOV2ES.EVERYON9E.K==")[0]
                .split("KIN5DNESS.I2S.ALW0AYS.NO0T.BA9D.")[1];
    }

    // 取出 Xnew 标记之后的内容
    private String extractSuffixValue(String value) {
        // Used when the Xnew row and the key-tail row are different rows, so nothing follows Xnew.
        return value
                .split("KIN5DNESS.I2S.ALW0AYS.NO0T.BA9D.")[1];
    }

    // 取出前缀标记与参数标记之间的加密日记内容
    private String extractDetailsFromEnd(String value) {
        // Returns the details of a cell that has the prefix in front and the key tail behind.
        return value
                .split("==K1.K.K.GO5D.LOV2ES.EVERYON9E.K==")[0]
                .split("GO2D.KIND1NESS.LO9VE.BEAU2TI9FUL.")[1];
    }

    // 提取前缀标记与 Xnew 标记之间的加密日记内容
    private String extractDetailsBetweenMarkers(String value) {
        // Returns the details of a cell that has the prefix in front and Xnew behind.
        return value
                .split("KIN5DNESS.I2S.ALW0AYS.NO0T.BA9D.")[0]
                .split("GO2D.KIND1NESS.LO9VE.BEAU2TI9FUL.")[1];
    }

    // 先去掉前缀，再取 Xnew 标记之前的加密日记内容
    private String extractDetailsBeforeSuffix(String value) {
        // Splits in the reverse order from extractDetailsBetweenMarkers, and gives the same text
        // when each marker appears once.
        return value
                .split("GO2D.KIND1NESS.LO9VE.BEAU2TI9FUL.")[1]
                .split("KIN5DNESS.I2S.ALW0AYS.NO0T.BA9D.")[0];
    }

    // 取出前缀标记之后的加密日记内容
    private String extractAfterPrefix(String value) {
        // Returns the details from the middleRow cell, where only the prefix was added.
        return value
                .split("GO2D.KIND1NESS.LO9VE.BEAU2TI9FUL.")[1];
    }

    // 取出 Xnew 标记之前的加密日记内容
    private String extractBeforeSuffix(String value) {
        // Returns the details from the splitRow cell, where only Xnew was appended.
        return value
                .split("KIN5DNESS.I2S.ALW0AYS.NO0T.BA9D.")[0];
    }

    // 去掉参数尾，取加密日记内容
    private String stripDetailsTail(String value) {
        // Returns the details from the clampedSplitRow cell, where only the key tail was appended.
        return value
                .split("==K1.K.K.GO5D.LOV2ES.EVERYON9E.K==")[0];
    }

    // 去掉参数尾，取加密日记内容
    private String stripKeyTail(String value) {
        // Gives the same result as stripDetailsTail. The import uses it on the clampedSplitRow
        // cell when middleRow equals splitRow.
        return value
                .split("==K1.K.K.GO5D.LOV2ES.EVERYON9E.K==")[0];
    }

    /**
     * 读取备份文件定位两个区块索引：
     * middleRow = 行数中点；splitRow = 第 middleRow 行的 details 中解析出的索引。
     * 再次遍历，从 splitRow 行取出 Xnew 部分存为 Xpast。
     */
    private void readSplitIndices(String fileName, String dirPath) {
        if (!isStorageMounted() || isStorageReadOnly()) {
            return;
        }
        String targetPath = dirPath + fileName;
        File file = new File(targetPath);
        if (!file.exists()) {
            return;
        }
        try {
            FileInputStream fs = new FileInputStream(file);
            POIFSFileSystem ps = new POIFSFileSystem(fs);
            HSSFWorkbook wb = new HSSFWorkbook(ps);
            HSSFSheet sheet = wb.getSheetAt(0);
            int rows = sheet.getPhysicalNumberOfRows();
            // The same rule as the export, so 7 rows give 3.
            this.middleRow = rows / 2;

            Iterator<Row> rowIter = sheet.rowIterator();
            // This pass only walks the rows down to middleRow. Later rows are iterated but not
            // read.
            for (int i = 0; i < rows; i++) {
                Iterator<Cell> cellIter = rowIter.next().cellIterator();
                if (i == this.middleRow) {
                    // 遍历 middleRow 行的所有单元格，第10列取 splitRow
                    for (int j = 0; j < 11; j++) {
                        String content = cellIter.next().toString();
                        if (j == 10) {
                            // The text in front of the first prefix marker must be a decimal
                            // integer. Otherwise NumberFormatException reaches the silent catch,
                            // and splitRow keeps its previous value.
                            this.splitRow = parseRowIndex(content);
                        }
                    }
                }
            }
            // clampedSplitRow 为 splitRow 的前一行，最小为 0
            this.clampedSplitRow = this.splitRow - 1;
            if (this.clampedSplitRow < 0) {
                this.clampedSplitRow = 0;
            }

            // 从 splitRow 行的第10列提取 Xpast
            Iterator<Row> rowIter2 = sheet.rowIterator();
            for (int i = 0; i < rows; i++) {
                Iterator<Cell> cellIter = rowIter2.next().cellIterator();
                if (i == this.splitRow) {
                    for (int j = 0; j < 11; j++) {
                        String content = cellIter.next().toString();
                        if (j == 10) {
                            // When both indices are equal, the same cell also holds the key tail
                            // after Xnew, so that tail must be cut off first.
                            String value = this.clampedSplitRow == this.splitRow
                                    ? extractXnewValue(content)
                                    : extractSuffixValue(content);
                            // The extracted Xnew text is stored as Xpast on the first User record.
                            User u = db.findAll(User.class).get(0);
                            u.setXpast(value);
                            db.update(u);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean isStorageReadOnly() {
        // "mounted_ro" is the value of Environment.MEDIA_MOUNTED_READ_ONLY.
        return "mounted_ro".equals(Environment.getExternalStorageState());
    }

    private boolean isStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // 解析出划分行号
    private int parseRowIndex(String str) {
        String[] parts = str.split("GO2D.KIND1NESS.LO9VE.BEAU2TI9FUL.");
        // Parses the leading part as a decimal int, and non-numeric text throws
        // NumberFormatException.
        return new Integer(parts[0]);
    }

    // 重加密整行 paid 字段
    private void reencryptPaidFields(String content) {
        // After the key marker, element 0 is used as the old key source, and elements 1 to 6 map
        // in order to paid22, paid66, paid99, paid90, paid80 and paid10. Fewer than 7 parts
        // throws, which fails the import.
        String[] paid = content.split("==K1.K.K.GO5D.LOV2ES.EVERYON9E.K==")[1].split(":.");
        String xpast = paid[0];
        User user = this.db.findAll(User.class).get(0);
        String sid = user.getSid();
        paid[1] = reencryptField(paid[1], xpast, sid);
        paid[2] = reencryptField(paid[2], xpast, sid);
        paid[3] = reencryptField(paid[3], xpast, sid);
        paid[4] = reencryptField(paid[4], xpast, sid);
        paid[5] = reencryptField(paid[5], xpast, sid);
        paid[6] = reencryptField(paid[6], xpast, sid);
        user.setPaid22(paid[1]);
        user.setPaid66(paid[2]);
        user.setPaid99(paid[3]);
        user.setPaid90(paid[4]);
        user.setPaid80(paid[5]);
        user.setPaid10(paid[6]);
        this.db.update(user);
    }

    /**
     * Decrypts with the entity "S" plus the first 9 characters of fromXpast, and encrypts again
     * under "S" plus the first 9 characters of toSid. Both strings need at least 9 characters, or
     * substring throws.
     */
    private String reencryptField(String encoded, String fromXpast, String toSid) {
        String key = "S" + fromXpast.substring(0, 9);
        byte[] plainBytes = null;
        try {
            byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
            plainBytes = this.backupCrypto.decrypt(decoded, Entity.create(key));
        } catch (KeyChainException e) {
            // Decryption failures are wrapped as IllegalStateException, which the catch in
            // importDiaries turns into a failed restore.
            throw new IllegalStateException(e);
        } catch (CryptoInitializationException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Uses the platform default charset, the same one getBytes uses below.
        String plaintext = new String(plainBytes);
        String key2 = "S" + toSid.substring(0, 9);
        byte[] reencryptedCiphertext = null;
        try {
            // Exceptions from encryption are caught here without being rethrown.
            reencryptedCiphertext = this.diaryCrypto.encrypt(plaintext.getBytes(), Entity.create(key2));
        } catch (KeyChainException e) {
        } catch (CryptoInitializationException e) {
        } catch (IOException e) {
        }
        return Base64.encodeToString(reencryptedCiphertext, Base64.DEFAULT);
    }

    // 日记内容重加密
    private String rekeyDetails(String content, String sid) {
        // The same entity key is used on both sides. Only the Crypto instance changes, from
        // backupCrypto to diaryCrypto, and the sid needs at least 9 characters.
        String key = "S" + sid.substring(0, 9);
        byte[] plainBytes = null;
        try {
            byte[] decoded = Base64.decode(content, Base64.DEFAULT);
            plainBytes = this.backupCrypto.decrypt(decoded, Entity.create(key));
        } catch (KeyChainException e) {
            throw new IllegalStateException(e);
        } catch (CryptoInitializationException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String plaintext = new String(plainBytes);
        byte[] reencryptedCiphertext = null;
        try {
            reencryptedCiphertext = this.diaryCrypto.encrypt(plaintext.getBytes(), Entity.create(key));
        } catch (KeyChainException e) {
        } catch (CryptoInitializationException e) {
        } catch (IOException e) {
        }
        return Base64.encodeToString(reencryptedCiphertext, Base64.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the addActivity call in onCreate.
        AppManager.getInstance().removeActivity(this);
    }
}
