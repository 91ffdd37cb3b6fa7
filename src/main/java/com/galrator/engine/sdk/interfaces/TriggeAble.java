/*
 * A named target that receives visibility, animation and clickable triggers, each identified by a
 * trigger name.
 */
package com.galrator.engine.sdk.interfaces;

/*
 * TriggeAble 触发
 */
public interface TriggeAble {
    String getName();

    void onVisibilityTrigge(String triggeName);

    void onAnimationTrigge(String triggeName);

    void onClickableTrigge(String triggeName);
}
