/*
 * Thin facade over EngineUtil: the constructor creates one EngineUtil and every method forwards to
 * it or to its public fields, with no other state kept here. The few methods with their own logic
 * choose a path by the view's runtime type. They return neutral values (0, an empty Rect, null, or
 * no action) when the type does not match or an EngineUtil field is still null.
 */
package com.galrator.engine.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.galrator.engine.interfaces.IBattery;
import com.galrator.engine.interfaces.ICallAndMms;
import com.galrator.engine.interfaces.IControl;
import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.interfaces.IMusic;
import com.galrator.engine.interfaces.IParseCallBack;
import com.galrator.engine.interfaces.IVideoState;
import com.galrator.engine.view.ElementView;
import com.galrator.engine.view.EngineVideoView;
import com.galrator.engine.view.ImageElementView;
import com.galrator.engine.view.TextElementView;

import java.util.ArrayList;

public class Engine {

    /**
     * Public so callers can reach EngineUtil directly; every call through Engine goes to this one
     * instance built in the constructor.
     */
    public EngineUtil mEngineUtil;

    public Engine(Context context, IControl control) {
        mEngineUtil = new EngineUtil(context, control);
    }

    public void onVariableValueChange(String name, String value) {
        mEngineUtil.onVariableValueChange(name, value);
    }

    public float getVariableValue(String key) {
        return mEngineUtil.getVariableValue(key);
    }

    /**
     * Unlike getVariableValue, this parses the string returned by getValueFromFile; a null,
     * non-numeric text or any other Throwable yields 0, so "1.5" gives 1.5 and "abc" gives 0.
     */
    public float lastVariableValue(String key) {
        float result = 0;
        try {
            result = Float.parseFloat(mEngineUtil.getValueFromFile(key)) ;
        } catch (Throwable t) {
            result = 0;
        }
        return result;
    }

    public float getLastPoints() {
        return mEngineUtil.getLastPoints();
    }

    public void onPointeChange(String points) {
        mEngineUtil.onChangePoints(points);
    }

    public float getScaleVariableValue(String key) {
        return mEngineUtil.getScaleVariableValue(key);
    }

    public void onBitmapUpdate(IEngineBitmap ibitmap) {
        mEngineUtil.onBitmapUpdate(ibitmap);
    }

    public View loadView(String xmlPath) {
        return mEngineUtil.loadView(xmlPath);
    }

    public View loadViewAsync(String xmlPath, IParseCallBack parseCallBack) {
        return mEngineUtil.loadViewAsync(xmlPath, parseCallBack);
    }

    public IBattery getBatteryInterface() {
        return mEngineUtil.getBatteryInterface();
    }

    public ICallAndMms getCallAndMmsInterface() {
        return mEngineUtil.getCallAndMmsInterface();
    }

    public IMusic getMusicInterface() {
        return mEngineUtil.getMusicInterface();
    }

    /**
     * The five lifecycle methods pass through one-to-one; Engine adds no ordering checks of its
     * own.
     */
    public void onResume() {
        mEngineUtil.onResume();
    }

    public void onPause() {
        mEngineUtil.onPause();
    }

    public void onStart() {
        mEngineUtil.onStart();
    }

    public void onStop() {
        mEngineUtil.onStop();
    }

    public void onDestroy() {
        mEngineUtil.onDestroy();
    }

    public void onLanguageChange() {
        mEngineUtil.onLanguageChange();
    }

    /**
     * Reads the mScale field directly, so the value is whatever EngineUtil holds at the moment of
     * the call.
     */
    public float getScale() {
        return mEngineUtil.mScale;
    }

    public void showTargetByName(String name) {
        mEngineUtil.showTargetByName(name);
    }

    public void hideTargetByName(String name) {
        mEngineUtil.hideTargetByName(name);
    }

    public View getViewByName(String name) {
        return mEngineUtil.getViewByName(name);
    }

    public ArrayList<View> getViewsByName(String name) {
        return mEngineUtil.getViewsByName(name);
    }

    /**
     * ElementView sizes come from EngineUtil while EngineVideoView reports its own; null or any
     * other View falls through to 0 because instanceof is false.
     */
    public float getViewWidthValue(View view) {
        if (view instanceof ElementView) {
            return mEngineUtil.getElementViewWidthValue((ElementView) view);
        } else if (view instanceof EngineVideoView) {
            return ((EngineVideoView) view).getWidthValue();
        }
        return 0;
    }

    public float getViewHeightValue(View view) {
        if (view instanceof ElementView) {
            return mEngineUtil.getElementViewHeightValue((ElementView) view);
        } else if (view instanceof EngineVideoView) {
            return ((EngineVideoView) view).getHeightValue();
        }
        return 0;
    }

    /**
     * A new zero-size Rect is built for each call with an unmatched view.
     */
    public Rect getViewRect(View view) {
        if (view instanceof ElementView) {
            return mEngineUtil.getElementViewRect((ElementView) view);
        } else if (view instanceof EngineVideoView) {
            return mEngineUtil.getVideoViewRect((EngineVideoView) view);
        }
        return new Rect(0, 0, 0, 0);
    }

    public Object getObjectByName(String name) {
        return mEngineUtil.getObjectByName(name);
    }

    public Bitmap decodeBitmap(String fullPath) {
        return mEngineUtil.decodeBitmap(fullPath);
    }

    public boolean isDownOnButton() {
        return mEngineUtil.isDownOnButton();
    }

    /**
     * Views other than ImageElementView, including null, are ignored without error.
     */
    public void setBitmap(View view, String url, Bitmap bitmap) {
        if (view != null && view instanceof ImageElementView) {
            ImageElementView imageElementView = (ImageElementView) view;
            imageElementView.setBitmap(url, bitmap);
        }
    }

    /**
     * Same type filter as setBitmap, applied to TextElementView.
     */
    public void onStringExpressionChange(View view, String title) {
        if (view != null && view instanceof TextElementView) {
            TextElementView textElementView = (TextElementView) view;
            textElementView.onStringExpressionChange(title);
        }
    }

    /**
     * Does nothing while EngineUtil.mVariableManager is null; getVariableManagerValue returns null
     * in that same case.
     */
    public void setVariableManagerValue(String key, String value) {
        if (mEngineUtil.mVariableManager != null) {
            mEngineUtil.mVariableManager.setValue(key, value);
        }
    }

    public String getVariableManagerValue(String key) {
        if (mEngineUtil.mVariableManager != null) {
            return  mEngineUtil.mVariableManager.getValue(key);
        }
        return null;
    }

    /**
     * Takes one of View's visibility constants such as View.VISIBLE or View.GONE; skipped while
     * mEngineView is null.
     */
    public void setEngineViewVisibility(int visibility) {
        if (mEngineUtil.mEngineView != null) {
            mEngineUtil.mEngineView.setVisibility(visibility);
        }
    }

    /**
     * 配置是否需要引擎库在主线程的解析中抛出异常
     * @param needToDo 设置true 会在主线程抛出异常，设置false不在主线程中抛出异常
     */
    public void setNeedToDoParseViewException(boolean needToDo) {
        mEngineUtil.setNeedToDoParseViewException(needToDo);
    }

    /**
     * The video methods all name the video by a string key and pass it unchanged to EngineUtil.
     */
    public void setVideoSound(String key, float value) {
        mEngineUtil.setVideoSound(key, value);
    }

    public boolean isVideoPlaying(String key) {
        return mEngineUtil.isVideoPlaying(key);
    }

    public float getCurProcess(String key) {
        return mEngineUtil.getCurProcess(key);
    }

    public int getCurPlayCount(String key) {
        return mEngineUtil.getCurPlayCount(key);
    }

    public void setVideoStateListener(IVideoState videoState) {
        mEngineUtil.setVideoStateListener(videoState);
    }


}
