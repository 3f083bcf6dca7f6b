package at.ralnelio.aerzteguide.model;

/**
 * Shared view of a media item. isVideo tells the two kinds apart.
 */
public interface MediaElement {
    String getCopyright();
    String getTitle();
    String getPreviewUrl();
	boolean isVideo();
}
