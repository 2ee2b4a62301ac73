/*
 * Lets the user pick an image from the camera or the gallery, crop it with UCrop, and store it as
 * a Base64 JPEG string in the local FinalDb database. The "ivStream" intent extra sets the static
 * mode field. "avatar" sends the result to the first User row; any other value sends it to a Bg
 * row keyed by the "sid" extra. Each capture or pick returns to onActivityResult, which launches
 * the matching crop screen; the crop result comes back to the same method under UCrop.REQUEST_CROP
 * and is then encoded and saved.
 */
package me.inem.soulsdiary.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.Bg;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;

import net.tsz.afinal.FinalDb;

public class FetchAvatar extends AppCompatActivity {
    private TextView avatarNav;
    private TextView takePicture;
    private TextView chooseAlbum;
    private RelativeLayout backLayout;
    private Uri imageUri;
    /**
     * Static, so it is shared by every instance and overwritten by the newest launch; "avatar"
     * selects the square avatar path and every other value the 9:16 background path.
     */
    private static String mode;
    /**
     * Read only when mode is "sdbg"; otherwise it stays null and String.valueOf turns it into
     * "null" in the Bg lookup.
     */
    private String sid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fetch_avatar);
        // Registered here and removed in onDestroy, so AppManager tracks this screen only while it
        // exists.
        AppManager.getInstance().addActivity(this);
        avatarNav=findViewById(R.id.avatar_nav);
        takePicture=findViewById(R.id.take_picture);
        chooseAlbum=findViewById(R.id.choose_album);
        backLayout=findViewById(R.id.back);
        Typeface msyhTypeface= Typeface.createFromAsset(getAssets(),"fonts/msyh.ttf");
        avatarNav.setTypeface(msyhTypeface);
        takePicture.setTypeface(msyhTypeface);
        chooseAlbum.setTypeface(msyhTypeface);
        // The starting intent must carry "ivStream", since mode.equals throws on null here and in
        // onActivityResult.
        mode=getIntent().getStringExtra("ivStream");
        if(mode.equals("sdbg")){
            sid=getIntent().getStringExtra("sid");
        }
        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        chooseAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum();
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //打开系统相机
    private void openCamera(){

        //启动系统相机
        Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is the current time in milliseconds, so each capture gets a new file under an
        // "avatar" folder in external storage; mkdirs creates that folder when it is missing.
        File outputImage= new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/avatar/"
            + System.currentTimeMillis()+".jpg");
        outputImage.getParentFile().mkdirs();
        // FileProvider.getUriForFile only accepts an authority declared for a FileProvider, and
        // the resulting content URI is what the camera app writes the photo into.
        imageUri= FileProvider.getUriForFile(FetchAvatar.this,
                "me.inem.soulsdiary.fileprovider",outputImage);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
        // The camera returns no URI in its result, so imageUri must still hold this value when
        // request 900 comes back.
        startActivityForResult(intent,900);
    }

    //打开系统相册
    private void openAlbum(){
        //启动系统相册
        Intent intent=new Intent(Intent.ACTION_PICK,null);
        // Restricts the picker to the external image collection with the image/jpeg type.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/jpeg");
        startActivityForResult(intent,800);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs in three stages: request 900 or 800 starts a crop, then the crop's own result
        // arrives with UCrop.REQUEST_CROP. The switch does not match that code, so only the check
        // after it handles the crop result.
        switch (requestCode){
            case 900://打开相机
                if(resultCode==RESULT_OK){
                    if(mode.equals("avatar")){
                        cropAvatar(imageUri);
                    }else {
                        cropBackground(imageUri);
                    }

                }
                break;
            case 800://打开相册
                if(resultCode==RESULT_OK){
                    // The gallery returns the picked content URI in data, and it replaces the
                    // camera URI before cropping.
                    imageUri=data.getData();
                    if(mode.equals("avatar")){
                        cropAvatar(imageUri);
                    }else {
                        cropBackground(imageUri);
                    }
                }
                break;
        }

        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            if(mode.equals("avatar")){
                final Uri resultUri = UCrop.getOutput(data);
                Bitmap bitmap = null;
                // On an IOException the bitmap stays null, so nothing is written and the screen
                // stays open.
                try (InputStream in = getContentResolver().openInputStream(resultUri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                }
                ByteArrayOutputStream baos=null;
                if (bitmap != null) {
                    try {
                        baos = new ByteArrayOutputStream();
                        // Re-encodes the cropped bitmap as JPEG at quality 100. Base64.DEFAULT
                        // then adds line breaks, so the stored string spans several lines.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        baos.flush();
                        baos.close();
                        byte[] imageBytes = baos.toByteArray();
                        String imageBase64= Base64.encodeToString(imageBytes,Base64.DEFAULT);
                        FinalDb finalDb=FinalDb.create(FetchAvatar.this);
                        // Expects at least one User row; an empty table makes get(0) throw. Only
                        // the first row receives the avatar.
                        List<User> users=finalDb.findAll(User.class);
                        User u=users.get(0);
                        u.setAvatar(imageBase64);
                        finalDb.update(u);
                        // Returns to the caller only after the update; if compression throws, the
                        // activity stays open.
                        finish();
                    } catch (IOException e) {
                    } finally {
                        // Closes the stream again in every case. ByteArrayOutputStream.close has
                        // no effect, so repeating it is harmless.
                        try {
                            if (baos != null) {
                                baos.flush();
                                baos.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }else {
                //获取剪裁后的图片
                final Uri resultUri = UCrop.getOutput(data);

                Bitmap bitmap = null;
                try (InputStream in = getContentResolver().openInputStream(resultUri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                }
                ByteArrayOutputStream baos=null;
                if (bitmap != null) {
                    try {
                        baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        baos.flush();
                        baos.close();
                        byte[] imageBytes = baos.toByteArray();
                        String imageBase64= Base64.encodeToString(imageBytes,Base64.DEFAULT);
                        FinalDb finalDb=FinalDb.create(FetchAvatar.this);
                        // 转义单引号，防止拼接的查询条件被篡改
                        String safeSid=String.valueOf(sid).replace("'","''");
                        // Works as an insert-or-update: with no Bg row for this sid a new one is
                        // saved, otherwise the first match gets the new image. For example, with
                        // sid "a'b" the quote is doubled, so the condition reads sid='a''b'.
                        List<Bg> bgList=finalDb.findAllByWhere(Bg.class,"sid='"+safeSid+"'");
                        if(bgList==null||bgList.size()<=0){
                            Bg bg=new Bg();
                            bg.setSid(sid);
                            bg.setBg(imageBase64);
                            finalDb.save(bg);
                        }else{
                            Bg bg=bgList.get(0);
                            bg.setBg(imageBase64);
                            finalDb.update(bg);
                        }
                        // Unlike the avatar path, this one opens ReadDiary instead of finishing,
                        // so this screen stays on the back stack.
                        startActivity(new Intent(FetchAvatar.this,ReadDiary.class));
                    } catch (IOException e) {
                    } finally {
                        try {
                            if (baos != null) {
                                baos.flush();
                                baos.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }

        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Reached for any request whose result code is UCrop.RESULT_ERROR. The error object is
            // fetched but not used; only the toast reports the failure.
            UCrop.getError(data);
            Toast.makeText(this, "图片裁剪失败 !", Toast.LENGTH_SHORT).show();
        }
    }

    private void cropAvatar(Uri uri){
        UCrop.Options options=new UCrop.Options();
        // Always writes to the same cache file "uCrop.jpg", so each crop overwrites the previous
        // output.
        UCrop uCrop=UCrop.of(uri,Uri.fromFile(new File(getExternalCacheDir(),"uCrop.jpg")));
        // A 1:1 ratio with a circular dim layer shows a round avatar preview while the output
        // stays square.
        uCrop.withAspectRatio(1,1);
        options.setAllowedGestures(UCropActivity.ALL,0,UCropActivity.ALL);//设置允许用户的调整
        options.setToolbarTitle("裁剪头像");
        options.setCropFrameStrokeWidth(10);
        // Limits zoom to three times the image's fitted scale.
        options.setMaxScaleMultiplier(3);
        options.setHideBottomControls(true);
        options.setShowCropGrid(false);
        options.setCircleDimmedLayer(true);
        options.setShowCropFrame(false);
        options.setToolbarWidgetColor(Color.parseColor("#ffffff"));
        options.setDimmedLayerColor(Color.parseColor("#AA000000"));
        options.setToolbarColor(Color.parseColor("#000000"));
        options.setStatusBarColor(Color.parseColor("#000000"));
        options.setCropGridColor(Color.parseColor("#ffffff"));
        options.setCropFrameColor(Color.parseColor("#ffffff"));
        uCrop.withOptions(options);
        uCrop.start(FetchAvatar.this);
    }
    private void cropBackground(Uri uri){
        UCrop.Options options=new UCrop.Options();
        // Uses its own cache file "uCropBg.jpg", so a background crop never overwrites the avatar
        // output.
        UCrop uCrop=UCrop.of(uri,Uri.fromFile(new File(getExternalCacheDir(),"uCropBg.jpg")));
        // A 9:16 portrait ratio with a rectangular dim layer, unlike the square circle-masked
        // avatar crop.
        uCrop.withAspectRatio(9,16);
        options.setAllowedGestures(UCropActivity.ALL,0,UCropActivity.ALL);//设置允许用户的调整
        options.setToolbarTitle("裁剪背景");
        options.setCropFrameStrokeWidth(10);
        options.setMaxScaleMultiplier(3);
        options.setHideBottomControls(true);
        options.setShowCropGrid(false);
        options.setCircleDimmedLayer(false);
        options.setShowCropFrame(false);
        options.setToolbarWidgetColor(Color.parseColor("#ffffff"));
        options.setDimmedLayerColor(Color.parseColor("#AA000000"));
        options.setToolbarColor(Color.parseColor("#000000"));
        options.setStatusBarColor(Color.parseColor("#000000"));
        options.setCropGridColor(Color.parseColor("#ffffff"));
        options.setCropFrameColor(Color.parseColor("#ffffff"));
        uCrop.withOptions(options);
        uCrop.start(FetchAvatar.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
}
