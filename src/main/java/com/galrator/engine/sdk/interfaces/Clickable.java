package com.galrator.engine.sdk.interfaces;

/*
 * Clickable 触摸事件 和 按钮 点击事件
 */
public interface Clickable {
    //触摸 Down
    void onTouchDown(float x, float y);

    //触摸 Move
    void onTouchMove(float x, float y);

    //触摸 Up
    void onTouchUp(float x, float y);

    //触摸 Cancel
    void onTouchCancel(float x, float y);

    //双击
    void onDoubleDown();

    //是否不可用
    boolean isDisable();

    /**
     * Tells whether point x, y hits this element. It takes the same coordinates as the touch
     * callbacks.
     */
    boolean isTouched(float x, float y);

    void onClick();

}
