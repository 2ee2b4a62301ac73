/*
 * Home screen of the diary: onCreate registers with AppManager, requests any of seven runtime
 * permissions not yet granted, applies asset fonts, places eight RelativeLayout blocks with
 * margins derived from screen size, and wires four click targets to the settings, read, write and
 * avatar screens. loadUser fills the author, sentence and avatar views from the first stored User
 * row. It runs at the end of onCreate and again on every onStart, so changes saved on other
 * screens appear on return. A second back press within two seconds calls AppManager.finishAll.
 */
package me.inem.soulsdiary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.inem.soulsdiary.activity.FetchAvatar;
import me.inem.soulsdiary.activity.ReadDiary;
import me.inem.soulsdiary.activity.SettingsActivity;
import me.inem.soulsdiary.activity.WrittingDiary;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.InEmImageView;
import me.inem.soulsdiary.utils.ScreenInfo;

import net.tsz.afinal.FinalDb;

public class MainActivity extends AppCompatActivity {

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * shows the toast.
     */
    private long lastBackPressTime;
    private InEmImageView avatarView;
    private RelativeLayout settingsLayout;
    private Button scanDiaryButton, writeDiaryButton;
    private FinalDb db;
    private TextView authorView, sentencesView, navCenterView;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered so AppManager.finishAll from onBackPressed can close it; onDestroy removes it
        // again.
        AppManager.getInstance().addActivity(this);
        // Runs before layout setup; the request does not block, and setup continues whatever the
        // user answers.
        requestAppPermissions();
        settingsLayout = findViewById(R.id.main_settings);
        scanDiaryButton = findViewById(R.id.scan_diary);
        writeDiaryButton = findViewById(R.id.write_diary);
        avatarView = findViewById(R.id.click_avatar);
        authorView = findViewById(R.id.author);
        sentencesView = findViewById(R.id.sentences);
        navCenterView = findViewById(R.id.nav_center);
        Typeface authorFont = Typeface.createFromAsset(getAssets(), "fonts/fsj.ttf");
        authorView.setTypeface(authorFont);
        sentencesView.setTypeface(authorFont);
        Typeface centerFont = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        navCenterView.setTypeface(centerFont);

        RelativeLayout rly1 = findViewById(R.id.rly1);
        RelativeLayout rlx1 = findViewById(R.id.rlx1);
        RelativeLayout rlx2 = findViewById(R.id.rlx2);
        RelativeLayout rlx3 = findViewById(R.id.rlx3);
        RelativeLayout rlx4 = findViewById(R.id.rlx4);
        RelativeLayout rlx5 = findViewById(R.id.rlx5);
        RelativeLayout rlx6 = findViewById(R.id.rlx6);
        RelativeLayout rlx7 = findViewById(R.id.rlx7);

        // Each block gets fresh WRAP_CONTENT params whose margins come from 0.382 and 0.618 screen
        // fractions plus dp offsets scaled by density. Example at 1080 px wide, density 3: rly1a =
        // (int)(1080 × 0.382 × 0.382) = 157 and the top margin y0 = 44 × 3 = 132 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ScreenInfo screen = new ScreenInfo(this);
        int y0 = (int)(44.0f * screen.getDensity());
        int rly1a = (int)(screen.getScreenWidth() * 0.382 * 0.382);
        layoutParams.setMargins(rly1a, y0, 0, 20);
        rly1.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // rlx1 starts at 0.382 of screen height, e.g. 733 px on a 1920 px screen, and uses rly1a
        // as its right margin; later blocks are offset from rlx1Top.
        int rlx1Top = (int)(screen.getScreenHeight() * 0.382);
        layoutParams.setMargins(20, rlx1Top, rly1a, 0);
        rlx1.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int y1 = (int)(74.0f * screen.getDensity());
        // y0 is reused here for a new value that rlx4 and rlx5 also depend on, so this line must
        // stay before them. For 1920 px high at density 3: 1186.56 + 453.27 − 60 = 1579.83, stored
        // as 1579.
        y0 = (int)(screen.getScreenHeight() * 0.618 + screen.getScreenHeight() * 0.618 * 0.382 - 20.0f * screen.getDensity());
        layoutParams.setMargins(20, y0, 20, y1);
        rlx2.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int x0 = (int)(rly1a + 1.0f * screen.getDensity());
        int y3 = (int)(rlx1Top - 63.0f * screen.getDensity());
        layoutParams.setMargins(x0, y3, 0, 0);
        rlx3.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // x2 is measured back from the right edge, 1080 − 157 − 102 = 821 px at density 3; x1
        // becomes rlx4's bottom margin.
        int x1 = (int)(screen.getScreenWidth() * 0.382 * 0.382 + 10.0f * screen.getDensity());
        int y4 = (int)(y0 - 74.0f * screen.getDensity());
        int x2 = (int)(screen.getScreenWidth() - rly1a - 34.0f * screen.getDensity());
        layoutParams.setMargins(x2, y4, 10, x1);
        rlx4.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int y5 = (int)(y0 + 10.0f * screen.getDensity());
        layoutParams.setMargins(x2, y5, 10, 0);
        rlx5.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // rlx6 sits 24 dp below rlx1Top and rlx7 41 dp below rlx6, both with a 20 dp right margin.
        x0 = (int)(20.0f * screen.getDensity());
        int y6 = (int)(rlx1Top + 24.0f * screen.getDensity());
        int x4 = (int)(rly1a + 126.0f * screen.getDensity());
        layoutParams.setMargins(x4, y6, x0, 0);
        rlx6.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        x0 = (int)(20.0f * screen.getDensity());
        int y7 = (int)(y6 + 41.0f * screen.getDensity());
        x4 = (int)(rly1a + 33.0f * screen.getDensity());
        layoutParams.setMargins(x4, y7, x0, 0);
        rlx7.setLayoutParams(layoutParams);

        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == settingsLayout) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            }
        });
        scanDiaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ReadDiary.class);
                startActivity(intent);
            }
        });
        writeDiaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WrittingDiary.class);
                intent.putExtra("streamWd", "add");
                startActivity(intent);
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, FetchAvatar.class);
                intent.putExtra("ivStream", "avatar");
                startActivity(intent);
            }
        });
        loadUser();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads each time the activity comes back to the front, so User changes saved while
        // another activity was shown appear here.
        loadUser();
    }

    private void loadUser() {
      context = this;
      // A new FinalDb handle is created on each call and kept in the db field.
      db = FinalDb.create(context);
      List<User> users = db.findAll(User.class);
      // Only the first row is read; with an empty table the views keep their layout defaults.
      if (users.size()>0) {
        User user = users.get(0);
        String author = user.getAuthor(), sentences = user.getSentences(), img = user.getAvatar();
        // The avatar is stored as a Base64 string, decoded to bytes and then to a Bitmap; a null
        // avatar leaves the current image.
        if (img != null) {
          byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
          Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
          avatarView.setImageBitmap(bitmap);
        }
        authorView.setText(author);
        sentencesView.setText(sentences);
      }
    }

    private void requestAppPermissions() {
      String[] permissions = {
          "android.permission.RECORD_AUDIO",
          "android.permission.ACCESS_NETWORK_STATE",
          "android.permission.INTERNET",
          "android.permission.READ_PHONE_STATE",
          "android.permission.WRITE_EXTERNAL_STORAGE",
          "android.permission.READ_EXTERNAL_STORAGE",
          "android.permission.CAMERA"
      };
      ArrayList<String> dPermissionList = new ArrayList<String>();
      for (String permission : permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
          dPermissionList.add(permission);
        }
      }
      // Only ungranted permissions are requested, under request code 123; when all are granted no
      // request is made.
      String[] permissionsDenied = new String[dPermissionList.size()];
      if (!dPermissionList.isEmpty()) {
        ActivityCompat.requestPermissions(this, dPermissionList.toArray(permissionsDenied), 123);
      }
    }

    /**
     * The answers are ignored; nothing here reacts to a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onBackPressed() {
      // Double-press exit: a press more than 2000 ms after the recorded one records the time and
      // toasts; a closer one calls finishAll. E.g. presses at 10000 and 11500 ms differ by 1500,
      // so the second exits.
      long tempTime=System.currentTimeMillis();
      if (tempTime- lastBackPressTime >2000) {
        lastBackPressTime=tempTime;
        Toast.makeText(this,"再按一次退出应用！",Toast.LENGTH_SHORT).show();
      } else {
        AppManager.getInstance().finishAll();
      }
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      AppManager.getInstance().removeActivity(this);
    }
}
