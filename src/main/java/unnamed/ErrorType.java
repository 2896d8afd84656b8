package unnamed;

/** The setup and page-load failures; MainActivity.showErrorScreen relies on this order. */
public enum ErrorType {
    /**
     * InitTask reports the first three; page-load errors come through ReloadAction.
     */
    NO_INTERNET, INVALID_APP_ID, HEALTH_CHECK, WEBVIEW_LOAD, NONE
}
