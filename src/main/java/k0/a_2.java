package k0;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.t_2;
import androidx.core.widget.b_2;

import com.google.android.play.core.appupdate.d_2;

public final class a_2 extends t_2 {
    public static final int[][] g = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};

    public ColorStateList e;

    public boolean f;

    private ColorStateList getMaterialThemeColorsTintList() {
        if (e == null) {
            int[] colors = new int[g.length];
            int checkedColor = d_2.o(this, 2130968805);
            int uncheckedColor = d_2.o(this, 2130968824);
            int baseColor = d_2.o(this, 2130968847);
            colors[0] = d_2.u(baseColor, checkedColor, 1f);
            colors[1] = d_2.u(baseColor, uncheckedColor, 0.54f);
            colors[2] = d_2.u(baseColor, uncheckedColor, 0.38f);
            colors[3] = d_2.u(baseColor, uncheckedColor, 0.38f);
            e = new ColorStateList(g, colors);
        }
        return e;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (f && b_2.a(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean use) {
        f = use;
        if (use) {
            b_2.c(this, getMaterialThemeColorsTintList());
        } else {
            b_2.c(this, null);
        }
    }

    public a_2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
