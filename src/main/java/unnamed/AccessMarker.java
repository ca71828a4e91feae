package unnamed;

/**
 * Marker type of LoadAppsTask's second constructor. It is never created; callers pass null.
 */
public final class AccessMarker {
}
