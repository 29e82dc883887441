package app.material;

import theme.MaterialAttrs;
import theme.ComponentStyles;
import theme.StyleableAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import color.ColorBlendUtils;
import resource.ColorStateListReader;
import overlay.ThemeContextWrapper;

public class MaterialThemedCheckBox extends AppCompatCheckBox {
    private static final int[][] STATE_SETS = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int DEF_STYLE_RES = ComponentStyles.checkBoxWidgetStyle;
    private ColorStateList materialThemeColorsTintList;
    private boolean useMaterialThemeColors;

    public MaterialThemedCheckBox(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, MaterialAttrs.materialCheckBoxStyle);
    }

    /**
     * Built once and cached, so later theme changes are not reflected.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialThemeColorsTintList == null) {
            int openState = ColorBlendUtils.resolveColor(this, MaterialAttrs.colorActivated);
            int closedState = ColorBlendUtils.resolveColor(this, MaterialAttrs.colorOnSurface);
            int rawBounds = ColorBlendUtils.resolveColor(this, MaterialAttrs.colorSurface);
            // One color per entry of STATE_SETS, in the same order.
            int closedState2 = STATE_SETS.length;
            int[] closedState3 = new int[closedState2];
            // Enabled and checked: the activated color at full strength over the surface.
            closedState3[0] = ColorBlendUtils.blend(rawBounds, openState, 1.0f);
            // Enabled and unchecked: on-surface color at 0.54 over the surface.
            closedState3[1] = ColorBlendUtils.blend(rawBounds, closedState, 0.54f);
            // Both disabled states share the 0.38 blend, so checked and unchecked look alike when
            // disabled.
            closedState3[2] = ColorBlendUtils.blend(rawBounds, closedState, 0.38f);
            closedState3[3] = ColorBlendUtils.blend(rawBounds, closedState, 0.38f);
            this.materialThemeColorsTintList = new ColorStateList(STATE_SETS, closedState3);
        }
        return this.materialThemeColorsTintList;
    }

    public MaterialThemedCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The context is wrapped before super so the default style's theme overlay applies to
        // inflation.
        super(ThemeContextWrapper.wrap(context, attributeSet, defStyleAttr, DEF_STYLE_RES), attributeSet, defStyleAttr);
        Context topicResource = getContext();
        TypedArray typedArrayObtain = ThemeEnforcement.obtainStyledAttributes(topicResource, attributeSet, StyleableAttrs.materialCheckBox, defStyleAttr, DEF_STYLE_RES);
        int buttonTintIndex = StyleableAttrs.materialCheckBoxButtonTint;
        // An explicit button tint from XML takes priority; onAttachedToWindow only applies theme
        // colors when no tint is set.
        if (typedArrayObtain.hasValue(buttonTintIndex)) {
            CompoundButtonCompat.setButtonTintList(this, ColorStateListReader.getColorStateList(topicResource, typedArrayObtain, buttonTintIndex));
        }
        this.useMaterialThemeColors = typedArrayObtain.getBoolean(StyleableAttrs.materialCheckBoxUseMaterialThemeColors, false);
        // The typed array must be recycled after the last read.
        typedArrayObtain.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Deferred to attach so theme colors resolve against the final context, and never override
        // a tint already set.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean z) {
        this.useMaterialThemeColors = z;
        if (z) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Clearing the flag also removes any tint, including one set from XML.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
