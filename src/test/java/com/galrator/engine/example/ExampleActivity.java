/*
 * Shows a theme as a full-screen activity: it builds an engine control whose unlock finishes the
 * activity, loads the theme's view from the path in the intent, and passes resume, pause and
 * destroy to that control.
 */
package com.galrator.engine.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.galrator.engine.interfaces.impl.BaseEngineControl;

/**
 * The host's part only: it loads the theme named by the intent, shows it and forwards its
 * lifecycle. Unlocking closes it.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_THEME = "theme";
    private BaseEngineControl mControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Overriding unlock here makes the theme's unlock end this activity.
        mControl = new BaseEngineControl(this) {
            @Override
            public void unlock() {
                finish();
            }
        };
        View view = mControl.getEngine().loadView(getIntent().getStringExtra(EXTRA_THEME));
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The control resumes after the activity and pauses or is destroyed before it, so its
        // active span sits inside the activity's.
        mControl.onResume();
    }

    @Override
    protected void onPause() {
        mControl.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mControl.onDestroy();
        super.onDestroy();
    }
}
