/* Stand-in for xUtils 2 (not served by any registry): fills @ViewInject fields and binds @OnClick
 * methods of a holder from the views of a row. A view the row lacks is skipped. */
package com.lidroid.xutils;

import android.view.View;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {
    public static void inject(final Object holder, View view) {
        for (Field field : holder.getClass().getDeclaredFields()) {
            ViewInject inject = field.getAnnotation(ViewInject.class);
            View found = inject == null ? null : view.findViewById(inject.value());
            if (found == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(holder, found);
            } catch (Exception e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
        // Only @ViewInject fields and @OnClick methods are handled in this stub, whereas xUtils 2
        // itself also fills @ResInject fields and binds other event annotations such as
        // @OnLongClick.
        for (final Method method : holder.getClass().getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick == null) {
                continue;
            }
            method.setAccessible(true);
            for (int id : onClick.value()) {
                View found = view.findViewById(id);
                if (found == null) {
                    continue;
                }
                found.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            method.invoke(holder, v);
                        } catch (Exception e) {
                            LogUtils.e(e.getMessage(), e);
                        }
                    }
                });
            }
        }
    }
}
