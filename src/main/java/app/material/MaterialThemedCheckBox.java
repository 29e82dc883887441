/*
 * A checkbox that can tint its button with colors derived from the Material theme. The constructor
 * wraps the context with a theme overlay, then reads an explicit button tint and the
 * useMaterialThemeColors flag from styled attributes. onAttachedToWindow applies the theme-derived
 * tint list only when no tint is already set, and that list is built on first use from three theme
 * colors and then cached.
 */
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
    /**
     * Order matters: colors[i] in getMaterialThemeColorsTintList belongs to STATE_SETS[i], giving
     * enabled-checked, enabled-unchecked, disabled-checked and disabled-unchecked; a negative
     * attribute means the state is absent.
     */
    private static final int[][] STATE_SETS = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int DEF_STYLE_RES = ComponentStyles.checkBoxWidgetStyle;
    private ColorStateList materialThemeColorsTintList;
    private boolean useMaterialThemeColors;

    public MaterialThemedCheckBox(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, MaterialAttrs.materialCheckBoxStyle);
    }

    /**
     * Built on first call and reused afterwards, so the three theme colors are resolved only once
     * per view.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialThemeColorsTintList == null) {
            int activatedColor = ColorBlendUtils.resolveColor(this, MaterialAttrs.colorActivated);
            int onSurfaceColor = ColorBlendUtils.resolveColor(this, MaterialAttrs.colorOnSurface);
            int surfaceColor = ColorBlendUtils.resolveColor(this, MaterialAttrs.colorSurface);
            int[] colors = new int[STATE_SETS.length];
            // Enabled and checked uses colorActivated with fraction 1.0 over colorSurface.
            colors[0] = ColorBlendUtils.blend(surfaceColor, activatedColor, 1.0f);
            // Enabled and unchecked blends colorOnSurface over colorSurface with fraction 0.54;
            // both disabled states below use 0.38, whether checked or not.
            colors[1] = ColorBlendUtils.blend(surfaceColor, onSurfaceColor, 0.54f);
            colors[2] = ColorBlendUtils.blend(surfaceColor, onSurfaceColor, 0.38f);
            colors[3] = ColorBlendUtils.blend(surfaceColor, onSurfaceColor, 0.38f);
            this.materialThemeColorsTintList = new ColorStateList(STATE_SETS, colors);
        }
        return this.materialThemeColorsTintList;
    }

    public MaterialThemedCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The context is wrapped before reaching the superclass, so getContext() below returns the
        // overlay-themed context that the attributes are read against.
        super(ThemeContextWrapper.wrap(context, attributeSet, defStyleAttr, DEF_STYLE_RES), attributeSet, defStyleAttr);
        Context themedContext = getContext();
        // DEF_STYLE_RES is the fallback style when neither the XML attributes nor defStyleAttr
        // supply a value.
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attributeSet, StyleableAttrs.materialCheckBox, defStyleAttr, DEF_STYLE_RES);
        int buttonTintIndex = StyleableAttrs.materialCheckBoxButtonTint;
        // An explicit buttonTint is applied only when present, and it then keeps
        // onAttachedToWindow from replacing it.
        if (attributes.hasValue(buttonTintIndex)) {
            CompoundButtonCompat.setButtonTintList(this, ColorStateListReader.getColorStateList(themedContext, attributes, buttonTintIndex));
        }
        this.useMaterialThemeColors = attributes.getBoolean(StyleableAttrs.materialCheckBoxUseMaterialThemeColors, false);
        // The TypedArray must be recycled after the last read.
        attributes.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied at attach time only if the flag is set and no tint exists yet,
        // so an XML buttonTint takes precedence.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false clears any button tint, including one that came from XML.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
