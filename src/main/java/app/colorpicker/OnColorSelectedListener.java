package app.colorpicker;

/**
 * Callback for ColorPickerDialog; receives the tapped index and the dialog's initialSelection
 * value.
 */
public interface OnColorSelectedListener {
	
	void onColorSelected(byte selected, int viewId);
	
}
