/*
 * Declares the three callbacks, for font size, reading mode and exit events, that a class
 * implements to react to these app-wide changes.
 */
package com.cynerel.daily.know.itface;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;

public interface GlobalInterface {

    // 改变字号
    void onEventMainThread(FontSize fontSize);

    // 改变阅读模式
    void onEventMainThread(ReadMode readMode);

    // 退出
    void onEventMainThread(Exit event);
}
