/*
 * Forwards onCreate and each lifecycle callback of the game's activity to the matching static
 * MyPlatform method, passing this activity. Every override calls super before forwarding. Activity
 * results and new intents go through with their codes and intent unchanged.
 */
package com.almevia.p16s.cm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.almevia.MyPlatform;

/**
 * 游戏主界面：启动平台层并转交生命周期
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, so re-creating the activity calls MyPlatform.Init again with the
        // new instance.
        MyPlatform.Init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyPlatform.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyPlatform.onResume(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MyPlatform.onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyPlatform.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyPlatform.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwarded to the method spelled onDestory.
        MyPlatform.onDestory(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MyPlatform.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode, resultCode and data are passed on unchanged after super has handled them.
        MyPlatform.onActivityResult(this, requestCode, resultCode, data);
    }
}
