/*
 * Shows a splash image from assets, then after one second opens MainActivity with the launching
 * intent's extras copied over, and finishes itself. It registers itself in Stub and creates the
 * shared Handler if none exists yet. Pressing Back cancels the pending launch and closes the
 * splash instead.
 */
package jp.co.jaldeno.jaldeno_app;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends AppCompatActivity {
    // スプラッシュ表示後の遷移用ハンドラ
    Handler mHandler = new Handler();
    /**
     * Kept in a field so the delayed runnable can copy them onto the MainActivity intent.
     */
    Bundle extras = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 現在のActivityを保持する
        Stub.myApp = this;

        // Only the first Activity to get here creates the shared Handler; since onCreate runs on
        // the main thread, it is bound to the main Looper.
        if (Stub.mHandler == null)
            Stub.mHandler = new Handler();

        setContentView(R.layout.activity_splash);

        extras = getIntent().getExtras();
        startActivity();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged( hasFocus );
        // Runs on every focus change, gaining or losing, and reloads the image each time; a
        // missing asset is silently ignored and the view keeps its layout state.
        ImageView splashImage = findViewById(R.id.splashImage);
        if (splashImage != null) {
            try (InputStream splash = getResources().getAssets().open("splash.png")) {
                splashImage.setImageBitmap(BitmapFactory.decodeStream(splash));
                splashImage.setVisibility(ImageView.VISIBLE);
            } catch (IOException e){
                ;
            }
       }
    }

    /**
     * The MainActivity intent uses Stub.myApp as its context, whichever Activity that holds one
     * second later.
     */
    private void startActivity() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Stub.myApp, MainActivity.class);
                if(extras != null)
                    intent.putExtras(extras);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Removing every pending callback before finishing stops the delayed runnable from
                // starting MainActivity; returning true consumes the key.
                mHandler.removeCallbacksAndMessages(null);
                if(this.isFinishing() == false)
                    this.finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
