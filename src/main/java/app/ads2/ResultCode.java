/*
 * Four result states: success, permanent or retriable failure, buffered.
 */
package app.ads2;

public enum ResultCode {
  SUCCESS,
  PERMANENT_FAILURE,
  RETRIABLE_FAILURE,
  BUFFERED;
}
