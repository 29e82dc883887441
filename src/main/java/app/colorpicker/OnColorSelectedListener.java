package app.colorpicker;

/**
 * Callback for ColorPickerDialog; receives the tapped index and the dialog's pickerId
 * value.
 */
public interface OnColorSelectedListener {
	
	void onColorSelected(byte selected, int pickerId);
	
}
