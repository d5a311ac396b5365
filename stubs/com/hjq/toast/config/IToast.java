// Stand-in for com.hjq:toast (Toaster), not served by the registry: only the members the app calls.
package com.hjq.toast.config;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public interface IToast {
    void show();

    void cancel();

    void setText(CharSequence text);

    void setView(View view);

    void setDuration(int duration);

    void setGravity(int gravity, int xOffset, int yOffset);

    void setMargin(float horizontalMargin, float verticalMargin);

    Context getContext();

    default View getView() {
        return null;
    }

    default int getDuration() {
        return 0;
    }

    /** The view itself when it is a TextView, else the first TextView found in its tree. */
    static TextView findMessageView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findMessageView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
