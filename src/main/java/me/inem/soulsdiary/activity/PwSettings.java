/*
 * Runs a six-digit passcode keypad in one of three modes taken from the "streamPw" intent extra:
 * "authPw" checks an entry against the stored passcode, while "setPw" and "indexPw" take a new
 * passcode twice and store it if both entries match. The click listener that initKeyboard attaches
 * to each key reads the key's label and routes the press by mode and by the phase flags, filling
 * the six dots in pwDots from left to right. The passcode is kept in the first User row of a
 * FinalDb database, encrypted with Conceal under an entity built from that user's sid and stored
 * as Base64. A correct entry in "authPw" switches mode to "setPw" in place, so the same keypad
 * then collects the new passcode. clearDotsDelayed blanks the dots after half a second and ignores
 * key presses until it has done so.
 */
package me.inem.soulsdiary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.WelPwAuth;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.ScreenInfo;
import me.inem.soulsdiary.utils.CryptoKeyHolder;

import net.tsz.afinal.FinalDb;

public class PwSettings extends AppCompatActivity {
    //TextView
    private TextView titleText,tipsText;
    //cancel button
    private RelativeLayout cancelButton;
    //LinearLayout
    private LinearLayout keyboardLayout;
    //keys pressed count
    private int firstCount=0,confirmCount=0,authCount=0;
    //if done flag
    private boolean firstDone=false,confirmPhase=false,authDone=false;
    //pw dots
    private TextView[] pwDots;
    //StringBuilder
    private StringBuilder firstInput,confirmInput,authInput;
    //Mode
    private String mode;

    //animation lock
    private boolean inputLocked=false;
    //crypto
    private Crypto crypto;

    /**
     * Kept so the anonymous key listeners can reach the activity for FinalDb and toasts; it is set
     * in onCreate, before any key exists.
     */
    private Context context;

    /**
     * Sets mode, crypto and pwDots before initKeyboard runs, because every key press reads all
     * three.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pw_settings);
        AppManager.getInstance().addActivity(this);

        context=this;

        //init
        titleText=findViewById(R.id.pw_settings_nav);
        cancelButton=findViewById(R.id.cancel);
        tipsText=findViewById(R.id.pw_tips);
        keyboardLayout=findViewById(R.id.keyboard_pw);
        //set typeface
        Typeface typeface=Typeface.createFromAsset(getAssets(),"fonts/msyh.ttf");
        titleText.setTypeface(typeface);
        tipsText.setTypeface(typeface);
        // Callers must pass this extra: with none, mode is null and the mode.equals calls below
        // and in every key press throw NullPointerException.
        mode=this.getIntent().getStringExtra("streamPw");
        //crypto
        CryptoKeyHolder keyChain = new CryptoKeyHolder(this, CryptoConfig.KEY_256);
        keyChain.setKeyId("1");
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
        //title text
        if(mode.equals("authPw")){
            titleText.setText("验证密码");
        }else if(mode.equals("indexPw")){
            titleText.setText("修改密码");
        }else{
            titleText.setText("设置密码");
        }

        //dots
        pwDots=new TextView[6];
        // The counters index straight into this array, which fixes every passcode at exactly six
        // digits; a seventh index would be out of bounds.
        pwDots[0]=findViewById(R.id.pw0);
        pwDots[1]=findViewById(R.id.pw1);
        pwDots[2]=findViewById(R.id.pw2);
        pwDots[3]=findViewById(R.id.pw3);
        pwDots[4]=findViewById(R.id.pw4);
        pwDots[5]=findViewById(R.id.pw5);
        //set cancel button Onclick

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Builds the keypad last, once mode, crypto and the dots exist.
        initKeyboard();
    }

    /**
     * Builds a four-by-three keypad in code: keys 1 to 9, then AC, 0 and C, each a third of the
     * screen wide and 50dp high. It also creates the three input buffers, so it must run before
     * any key press and only once.
     */
    private void initKeyboard() {
        Typeface typeface=Typeface.createFromAsset(getAssets(),"fonts/msyh.ttf");

        //init stringbuilder
        firstInput=new StringBuilder();
        confirmInput=new StringBuilder();
        authInput=new StringBuilder();
        ScreenInfo screenInfo = new ScreenInfo(this);
        // Worked example: on a 1080px-wide screen each key is 360px wide, and at density 3.0 each
        // key is 150px high.
        int width=screenInfo.getScreenWidth()/3;
        int height =(int)(50*screenInfo.getDensity());
        LinearLayout row1=new LinearLayout(this);
        LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 1px bottom margin on rows one to three, with the 1px left margin on each key, leaves
        // thin gaps between the keys; the last row has no bottom margin.
        p1.setMargins(0,0,0,1);
        row1.setLayoutParams(p1);

        LinearLayout row2=new LinearLayout(this);
        LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p2.setMargins(0,0,0,1);
        row2.setLayoutParams(p2);

        LinearLayout row3=new LinearLayout(this);
        LinearLayout.LayoutParams p3=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p3.setMargins(0,0,0,1);
        row3.setLayoutParams(p3);

        LinearLayout row4=new LinearLayout(this);
        LinearLayout.LayoutParams p4=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p4.setMargins(0,0,0,0);
        row4.setLayoutParams(p4);


        // i runs from 1 to 12 and is used as the view id, to pick the row (1-3, 4-6, 7-9, 10-12)
        // and to pick the label.
        for(int i=1;i<13;i++){
            final TextView key=new TextView(this);
            key.setId(i);
            key.setGravity(Gravity.CENTER);
            key.setBackgroundColor(Color.rgb(0xf4, 0xf4, 0xf4));

            key.setWidth(width);
            key.setHeight(height);

            key.setTextSize(22);
            key.setTypeface(typeface);
            //1px
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width,height);
            p.setMargins(1,0,0,0);
            key.setLayoutParams(p);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //if animation
                    if(inputLocked){
                        return;
                    }
                    // Keys are told apart only by their label text, which the end of this loop
                    // sets before the keypad is shown.
                    String keyType=key.getText().toString();

                    //if keyType is clear
                    if(keyType.equals("AC")){
                        // AC blanks all six dots after the delay and restarts the current flow
                        // from its first digit. In setPw and indexPw both buffers, counters and
                        // flags reset, so a half-typed confirmation is dropped as well.
                        clearDotsDelayed();
                        if(mode.equals("setPw")||mode.equals("indexPw")){
                            //clear counts and flags
                            firstInput.delete(0,firstInput.toString().length());
                            confirmInput.delete(0,confirmInput.toString().length());
                            firstCount=0;confirmCount=0;
                            firstDone=false;confirmPhase=false;
                            tipsText.setText("输入密码");
                        }
                        if(mode.equals("authPw")){
                            authInput.delete(0,authInput.toString().length());
                            authDone=false;authCount=0;
                        }

                    }else if(keyType.equals("C")){
                        //clear the last one only
                        if(mode.equals("setPw")||mode.equals("indexPw")){
                            //confirm phase
                            if(confirmPhase){
                                // Decrement first so the counter becomes the index of the last
                                // filled dot. Example: after three confirm digits confirmCount is
                                // 3; C makes it 2, empties dot 2 and deletes character 2. At zero
                                // the counter is put back and nothing is removed.
                                confirmCount--;
                                if(confirmCount<0){
                                    confirmCount=0;
                                    return;
                                }
                                pwDots[confirmCount].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.pw_bg));
                                confirmInput.deleteCharAt(confirmCount);
                            }
                            // The confirm block above needs confirmPhase, which is only true once
                            // firstDone is true, so at most one of the two blocks runs per press.
                            if(!firstDone){
                                firstCount--;
                                if(firstCount<0){
                                    firstCount=0;
                                    return;
                                }
                                pwDots[firstCount].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.pw_bg));
                                firstInput.deleteCharAt(firstCount);
                            }
                        }
                        if(mode.equals("authPw")){
                            // authDone is true only after a correct entry, and by then mode is
                            // "setPw", so this branch normally runs with authDone false.
                            if(!authDone){
                                authCount--;
                                if(authCount<0){
                                    authCount=0;
                                    return;
                                }
                                pwDots[authCount].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.pw_bg));
                                authInput.deleteCharAt(authCount);
                            }
                        }

                    }else{
                        //if setPw mode or indexPw mode
                        if(mode.equals("setPw")||mode.equals("indexPw")){
                            //confirm password
                            if(confirmPhase){
                                // The two blocks are exclusive for the same reason as under C:
                                // confirmPhase is true only once firstDone is true.
                                confirmInput.append(key.getText().toString());
                                pwDots[confirmCount].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.pw_selbg));
                                confirmCount++;
                            }
                            //set new password
                            if(!firstDone){
                                firstInput.append(key.getText().toString());
                                pwDots[firstCount].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.pw_selbg));
                                firstCount++;
                            }

                            //first password done
                            if(firstCount==6){
                                // After the sixth digit of the first entry, firstInput is kept for
                                // the comparison, firstCount is reset, and later digits go to
                                // confirmInput.
                                tipsText.setText("输入确认密码");
                                firstDone=true;
                                confirmPhase=true;firstCount=0;
                                //clear dots after a delay
                                clearDotsDelayed();
                            }
                            //confirm password done
                            if(confirmCount==6){
                                // Both six-digit entries are compared as strings. confirmCount and
                                // confirmPhase are reset first, so both outcomes start from a
                                // clean counter.
                                confirmCount=0;confirmPhase=false;
                                if(firstInput.toString().equals(confirmInput.toString())){
                                    //change password
                                    FinalDb db = FinalDb.create(context);
                                    List<User> users = db.findAll(User.class);
                                    // The passcode belongs to the first User row; users.get(0)
                                    // throws if the table is empty, so a User row must already
                                    // exist before this screen saves.
                                    User user=users.get(0);
                                    // Only the encrypted, Base64-encoded form goes into the
                                    // database, keyed by the user's sid; if encryption fails the
                                    // old passcode stays and the screen closes.
                                    String encrypted=encrypt(firstInput.toString(),user.getSid());
                                    if(encrypted==null){
                                        Toast.makeText(context,"密码设置失败 !",Toast.LENGTH_SHORT).show();
                                        finish();
                                        return;
                                    }
                                    user.setPw(encrypted);
                                    db.update(user);
                                    //toast
                                    Toast toast=Toast.makeText(context,"密码已设置成功 !",Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                    // "setPw" closes the screen. "indexPw" opens WelPwAuth without
                                    // finishing this activity. A passcode reached through "authPw"
                                    // also ends here as "setPw", because mode was switched on
                                    // success.
                                    if(mode.equals("setPw")){
                                        finish();
                                    }else{
                                        Intent intent = new Intent(PwSettings.this, WelPwAuth.class);
                                        startActivity(intent);
                                    }
                                }else{
                                    Toast toast=Toast.makeText(context,"两次输入的密码不一致 !",Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                    //delete all
                                    firstInput.delete(0,6);
                                    confirmInput.delete(0,6);
                                    firstCount=0;confirmCount=0;
                                    firstDone=false;confirmPhase=false;
                                    tipsText.setText("输入密码");
                                    clearDotsDelayed();

                                }
                            }
                        }

                        //if authPw mode
                        if(mode.equals("authPw")){

                            //input password
                            if(!authDone){
                                authInput.append(key.getText().toString());
                                pwDots[authCount].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.pw_selbg));
                                authCount++;
                            }
                            // The entry is checked as soon as the sixth digit arrives; each
                            // outcome resets authCount and empties authInput.
                            if(authCount==6){
                                //get the password;
                                FinalDb db = FinalDb.create(context);
                                List<User> users = db.findAll(User.class);
                                String pw=users.get(0).getPw();
                                //if password is correct
                                if(decrypt(pw,users.get(0).getSid()).equals(authInput.toString())){
                                    //change mode
                                    mode="setPw";
                                    titleText.setText("修改密码");
                                    authCount=0;authDone=true;
                                    //delete authInput
                                    authInput.delete(0,6);
                                    //Toast
                                    Toast toast=Toast.makeText(context,"验证通过，开始设置新密码 !",Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                    clearDotsDelayed();
                                }else{
                                    Toast toast=Toast.makeText(context,"密码不正确 !",Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                    // A wrong entry starts over from the first digit; there is no
                                    // limit on attempts in this code.
                                    authCount=0;authDone=false;
                                    //delete authInput
                                    authInput.delete(0,6);
                                    clearDotsDelayed();
                                }
                            }

                        }
                    }
                }
            });
            // The label is i as text only for keys 1 to 9. Key 11 is labelled "0", and keys 10 and
            // 12 get AC and C.
            String keyValue=i+"";
            if(i<4){
                row1.addView(key);
            }else if(i<7){
                row2.addView(key);
            }else if(i<10){
                row3.addView(key);
            }else if(i<13){
                row4.addView(key);
            }
            if(i<10){
                key.setText(keyValue);
            }else if(i==10){
                key.setText("AC");
            }else if(i==11){
                key.setText("0");
            }else if(i==12){
                key.setText("C");
            }
        }
        // Rows are added top to bottom, giving 1-2-3 on top and AC-0-C at the bottom.
        keyboardLayout.addView(row1);
        keyboardLayout.addView(row2);
        keyboardLayout.addView(row3);
        keyboardLayout.addView(row4);
    }


    //clear pw dots
    private void clearDotsDelayed(){
        //lock input during the animation
        inputLocked=true;
        // The one-shot Timer waits 500ms on its own thread and then cancels itself. The dot reset
        // is posted with runOnUiThread because views may only change on the UI thread. inputLocked
        // is set before the wait, so presses during it are dropped and cannot fill dots that are
        // about to be blanked.
        final Timer timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(int j=0;j<6;j++){
                            pwDots[j].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.pw_bg));
                        }
                        //release the lock
                        inputLocked=false;
                    }
                });
            }
        },500);

    }


    /**
     * Removes this activity from AppManager's list, pairing with addActivity in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }

    //encryption
    private String encrypt(String s,String sid) {
        // getBytes and the new String in decrypt both use the platform default charset, so the
        // digit strings come back unchanged.
        byte[] pw = s.getBytes();
        byte[] ct = new byte[0];
        // The entity name is "S" plus the first nine characters of sid, and decrypt must build the
        // same name. sid needs at least nine characters, or substring throws outside the try.
        String entity = "S" + sid.substring(0, 9);
        try {
            // Any exception from Conceal makes encrypt return null, which the caller treats as a
            // failed save and leaves the old passcode in place.
            ct = crypto.encrypt(pw, Entity.create(entity));
        } catch (Exception e) {
            return null;
        }
        // Base64.DEFAULT may insert line breaks; decrypt decodes with the same flag, so the stored
        // text round-trips.
        return Base64.encodeToString(ct, Base64.DEFAULT);
    }

    //decryption
    private String decrypt(String s,String sid){
        // Uses the same entity rule as encrypt; the sid must be the one that was used when the
        // passcode was saved.
        String entity="S"+sid.substring(0,9);
        byte[] plain=null;
        try {
            plain = crypto.decrypt(Base64.decode(s,Base64.DEFAULT), Entity.create(entity));
        } catch (Exception e) {

        }
        // A stored passcode that does not decrypt gives "", which no six-digit entry matches.
        return plain==null?"":new String(plain);
    }
}
