package com.galrator.engine;

import static org.junit.Assert.*;

import android.view.View;

import com.galrator.engine.interfaces.impl.BaseEngineControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void loads() throws Exception {
        BaseEngineControl control = new BaseEngineControl(RuntimeEnvironment.getApplication());
        String path = getClass().getResource("/themes/smoke/theme.xml").getPath();
        View view = control.getEngine().loadView(path);
        assertNotNull(view);
        View bg = control.getEngine().getViewByName("bg");
        System.out.println("scale " + control.getEngine().getScale() + " tx " + bg.getTranslationX() + " w " + control.getEngine().getViewWidthValue(bg));
        control.getEngine().onVariableValueChange("b", "3");
        assertEquals(6f, control.getEngine().getVariableValue("a"), 0.001);
    }
}
